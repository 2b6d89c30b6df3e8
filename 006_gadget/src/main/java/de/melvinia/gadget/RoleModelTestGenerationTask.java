package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;

/**
 * Simulates the role model generation with sleeps instead of backend work, reporting the same
 * status keys so the progress display can be exercised.
 */
public class RoleModelTestGenerationTask extends GadgetTask {

    // Status messages - identical to the real implementation
    private static final String STATUS_STEP1_GENERATE_SYSTEM_ROLES = "STATUS_STEP1_GENERATE_SYSTEM_ROLES";
    private static final String STATUS_STEP1_PROCESSING_SYSTEM = "STATUS_STEP1_PROCESSING_SYSTEM";
    private static final String STATUS_STEP2_LOAD_BUSINESS_ROLE_DATA = "STATUS_STEP2_LOAD_BUSINESS_ROLE_DATA";
    private static final String STATUS_STEP3_PERFORM_ROLE_ANALYSIS = "STATUS_STEP3_PERFORM_ROLE_ANALYSIS";
    private static final String STATUS_STEP4_GENERATE_BUSINESS_ROLES = "STATUS_STEP4_GENERATE_BUSINESS_ROLES";
    private static final String STATUS_STEP5_GENERATE_ROLE_NAMES_AI = "STATUS_STEP5_GENERATE_ROLE_NAMES_AI";
    private static final String STATUS_STEP6_ANALYZE_AUTOMATIC_RULES_AI = "STATUS_STEP6_ANALYZE_AUTOMATIC_RULES_AI";
    private static final String STATUS_STEP7_CREATE_ROLE_MODEL = "STATUS_STEP7_CREATE_ROLE_MODEL";
    private static final String STATUS_STEP8_CREATE_SYSTEM_ROLES = "STATUS_STEP8_CREATE_SYSTEM_ROLES";
    private static final String STATUS_STEP9_CREATE_BUSINESS_ROLES = "STATUS_STEP9_CREATE_BUSINESS_ROLES";
    private static final String STATUS_STEP10_CREATE_ROLE_FOLDERS = "STATUS_STEP10_CREATE_ROLE_FOLDERS";
    private static final String STATUS_COMPLETED = "STATUS_ROLEMODEL_GENERATION_COMPLETED";

    private final GadgetLogger log;
    private final DACSession dacsession;
    private final long baseDelay;
    private final boolean randomizeDelays;
    private final int numberOfSystems;

    /**
     * Creates a new RoleModelTestGenerationTask with default delay of 1000ms and 5 systems.
     *
     * @param log Logger instance for tracking task execution
     * @param dacsession Session for interacting with the identity management system
     */
    public RoleModelTestGenerationTask(GadgetLogger log, DACSession dacsession) {
        // Defaults: 1000 ms base delay, no randomization, 5 simulated systems.
        this(log, dacsession, 1000L, false, 5);
    }

    /**
     * Creates a new RoleModelTestGenerationTask with configurable delay and system count.
     *
     * @param log Logger instance for tracking task execution
     * @param dacsession Session for interacting with the identity management system
     * @param baseDelay Base delay in milliseconds for each processing step
     * @param randomizeDelays Whether to randomize delays (±30% variation)
     * @param numberOfSystems Number of systems to simulate processing for
     */
    public RoleModelTestGenerationTask(GadgetLogger log, DACSession dacsession, 
                                      long baseDelay, boolean randomizeDelays, int numberOfSystems) {
        this.log = log;
        this.dacsession = dacsession;
        this.baseDelay = baseDelay;
        this.randomizeDelays = randomizeDelays;
        // Clamped to at least 1 so the per-system loop always runs and never divides by zero.
        this.numberOfSystems = Math.max(1, numberOfSystems);
    }

    /**
     * Simulates processing time by sleeping for the configured delay.
     * Optionally adds randomization to simulate real-world variability.
     *
     * @param delayMultiplier Multiplier for the base delay (1.0 = normal, 2.0 = double, etc.)
     * @throws InterruptedException if the thread is interrupted while sleeping
     */
    private void simulateProcessing(double delayMultiplier) throws InterruptedException {
        // With the default 1000 ms, a multiplier of 0.4 sleeps 400 ms; a negative baseDelay makes
        // Thread.sleep throw IllegalArgumentException.
        long delay = (long) (baseDelay * delayMultiplier);
        if (randomizeDelays) {
            // Add ±30% random variation
            double variation = 0.7 + (Math.random() * 0.6);
            delay = (long) (delay * variation);
        }
        Thread.sleep(delay);
    }

    /**
     * Simulates processing for multiple items that would normally be processed iteratively.
     * Updates progress at each iteration.
     *
     * @param startProgress Starting progress percentage
     * @param endProgress Ending progress percentage
     * @param itemCount Number of items to process
     * @param statusKey Status message key
     * @param delayPerItem Delay multiplier per item, relative to the base delay
     * @throws InterruptedException if the thread is interrupted while sleeping
     */
    private void simulateIterativeProcessing(int startProgress, int endProgress, int itemCount, 
                                           String statusKey, double delayPerItem) throws InterruptedException {
        // Progress steps evenly and ends exactly at endProgress; for 5..20 with 5 items the values
        // are 8, 11, 14, 17, 20.
        int progressRange = endProgress - startProgress;
        
        // An itemCount of zero or less runs no iterations, so no progress is reported.
        for (int i = 1; i <= itemCount; i++) {
            int currentProgress = startProgress + (int) ((i / (double) itemCount) * progressRange);
            String message = statusKey + " (" + i + "/" + itemCount + ")";
            updateProgress(currentProgress, message);
            simulateProcessing(delayPerItem);
        }
    }

    @Override
    protected void performTask() throws Exception {
        log.info("Starting test role model generation task: " + getTaskId());
        log.info("Simulating processing for " + numberOfSystems + " systems");

        // ============================================================
        // STEP 1: Generate system roles (with per-system iteration)
        // ============================================================
        updateProgress(5, STATUS_STEP1_GENERATE_SYSTEM_ROLES);
        
        // Simulate per-system processing similar to original implementation
        // Each system takes 40% of base delay for processing
        simulateIterativeProcessing(5, 20, numberOfSystems, STATUS_STEP1_PROCESSING_SYSTEM, 0.4);

        // ============================================================
        // STEP 2: Generate business roles
        // ============================================================
        updateProgress(25, STATUS_STEP2_LOAD_BUSINESS_ROLE_DATA);
        simulateProcessing(3.0); // 3x base delay

        updateProgress(40, STATUS_STEP3_PERFORM_ROLE_ANALYSIS);
        simulateProcessing(4.0); // 4x base delay

        updateProgress(60, STATUS_STEP4_GENERATE_BUSINESS_ROLES);
        simulateProcessing(2.5); // 2.5x base delay

        updateProgress(70, STATUS_STEP5_GENERATE_ROLE_NAMES_AI);
        simulateProcessing(3.5); // 3.5x base delay

        // The rule analysis step always runs here; the real task only runs it when rules are
        // requested.
        updateProgress(80, STATUS_STEP6_ANALYZE_AUTOMATIC_RULES_AI);
        simulateProcessing(3.0); // 3x base delay

        // ============================================================
        // STEP 5: Creating roles and role folders in the System
        // ============================================================
        updateProgress(85, STATUS_STEP7_CREATE_ROLE_MODEL);
        simulateProcessing(1.5); // 1.5x base delay

        updateProgress(90, STATUS_STEP8_CREATE_SYSTEM_ROLES);
        simulateProcessing(1.0); // 1.0x base delay

        updateProgress(95, STATUS_STEP9_CREATE_BUSINESS_ROLES);
        simulateProcessing(1.0); // 1.0x base delay

        updateProgress(98, STATUS_STEP10_CREATE_ROLE_FOLDERS);
        simulateProcessing(0.5); // 0.5x base delay

        updateProgress(100, STATUS_COMPLETED);
        
        log.info("Test role model generation completed successfully: " + getTaskId());
        // Always reports the same success key as the real task, so callers cannot tell the two
        // results apart.
        setResult("SUCCESS_CREATING_ROLEMODEL");
    }
}
