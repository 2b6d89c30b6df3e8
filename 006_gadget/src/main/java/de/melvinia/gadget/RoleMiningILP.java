/*
 * Factors an account-to-object access map into roles by building and solving a CP-SAT model over
 * boolean x (role holds object), y (account holds role) and z (role slot active). solve derives
 * slack options from the chosen ObjectiveMode and hands off to internalSolve. internalSolve loads
 * the native libraries, indexes accounts and objects, adds structural and coverage constraints,
 * builds the mode's objective, runs the solver and reads the result. Found roles are appended as
 * parallel entries to the caller's rolePermission and roleUser lists, so index i in both describes
 * one role. A run that ends without any solution throws IllegalStateException.
 */
package de.melvinia.gadget;

import com.google.ortools.Loader;
import com.google.ortools.sat.BoolVar;
import com.google.ortools.sat.CpModel;
import com.google.ortools.sat.CpSolver;
import com.google.ortools.sat.CpSolverStatus;
import com.google.ortools.sat.IntVar;
import com.google.ortools.sat.LinearExpr;
import com.google.ortools.sat.LinearExprBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Role-Mining via OR-Tools CP-SAT
 *
 * Zielfamilien
 *  ─────────────────────────────────────
 *  ❶  MIN_ROLES
 *  ❷  MIN_ASSIGNMENTS
 *  ❸  MIN_ASSIGNMENTS_BOUND   (⩽ k Rollen pro User)
 *  ❹  COMBINED                α·z + β·y
 *  ❺  MAX_ROLE_DENSITY_SIMPLE w_r ≤ min(∑y,∑x) , −γ·∑w_r
 *
 * Soft-Varianten:
 *  ❻  COMBINED_SLACK          α·z + β·y + γ·∑(slack)
 *  ❼  TOLERANCE_ONLY
 *  ❽  PENALTY_ONLY
 *
 * Zusätzliche Optionen
 *  • onlyOncePermission       – jede Berechtigung exakt einer Rolle zuordnen
 *  • Limit Wert k             – je User ∑_{r} y[a][r] ≤ k  (nur für MIN_ASSIGNMENTS_BOUND)
 *
 */
public class RoleMiningILP {

    // ══════════════════════════════════════════════════════════════
    //  Modus- und Settings-Klassen
    // ══════════════════════════════════════════════════════════════
    public enum ObjectiveMode {

        MIN_ROLES,                // minimize  z
        MIN_ASSIGNMENTS,          // minimize  y
        MIN_ASSIGNMENTS_BOUND,    // minimize  y  ,   ∑_r y ≤ k
        COMBINED,                 // α·z + β·y
        MAX_ROLE_DENSITY_SIMPLE,  // max balance w_r  (γ·∑w_r)
        /**
         * COMBINED_SLACK and PENALTY_ONLY build the same objective; COMBINED_SLACK additionally
         * caps the summed slack at maxErrors whenever maxErrors is set.
         */
        COMBINED_SLACK,           // α·z + β·y + γ·∑slack
        TOLERANCE_ONLY,           // α·z + β·y ; ∑slack ≤ maxErrors
        PENALTY_ONLY              // α·z + β·y + γ·∑slack
    }

    /**
     * Immutable bundle of options read by internalSolve, buildObjective and configureSolver; the
     * double weights are later scaled by 1000 and rounded to integer coefficients.
     */
    public static class Settings {
        public final ObjectiveMode mode;
        public final int      k;       // für MIN_ASSIGNMENTS_BOUND
        public final double   alpha, beta, gamma;
        /**
         * Nullable and only read in the soft modes, where a non-null value becomes an upper bound
         * on the total number of slack variables set to 1.
         */
        public final Integer  maxErrors;
        /**
         * Values of 0 or below are not passed to the solver, so CP-SAT keeps its own time limit
         * and worker count (see configureSolver).
         */
        public final int      maxSec, threads;

        public Settings(ObjectiveMode mode) {
            // Defaults are k = 0 (no role limit), alpha = 1, beta = 1, gamma = 0, no maxErrors (no
            // tolerated errors), 30 seconds, and 1 worker.
            this(mode, 0, 1, 1, 0, null, 30, 1);
        }
        public Settings(ObjectiveMode mode, int k, double alpha, double beta,
                        double gamma, Integer maxErrors,
                        int maxSec, int threads) {
            this.mode      = mode;
            this.k         = k;
            this.alpha     = alpha;
            this.beta      = beta;
            this.gamma     = gamma;
            this.maxErrors = maxErrors;
            this.maxSec    = maxSec;
            this.threads   = threads;
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  ÖFFENTLICHE API
    // ══════════════════════════════════════════════════════════════
    public void solve(HashMap<String, Set<String>> accessMap,
                      Settings cfg,
                      List<Set<String>> rolePermission,
                      List<Set<String>> roleUser,
                      boolean onlyOncePermission) {

        /* ---------- Modus aus Settings ---------- */
        boolean isSoftMode = cfg.mode == ObjectiveMode.COMBINED_SLACK
                || cfg.mode == ObjectiveMode.TOLERANCE_ONLY
                || cfg.mode == ObjectiveMode.PENALTY_ONLY;

        // Only the three soft modes get a SoftOpts; every other mode passes null, which makes
        // addCoverage demand exact coverage for every account-object pair.
        if (isSoftMode) {
            // Werte im optionalen SoftOpts-Objekt kapseln
            boolean tol, pen;
            // Each soft mode maps to two flags: tolerance caps the total slack at maxErrors,
            // penalty charges gamma per slack unit in the objective; COMBINED_SLACK sets both.
            switch (cfg.mode) {
                case COMBINED_SLACK -> { tol = true;  pen = true; }
                case TOLERANCE_ONLY -> { tol = true;  pen = false; }
                case PENALTY_ONLY   -> { tol = false; pen = true; }
                default -> throw new IllegalStateException("Unexpected mode: " + cfg.mode);
            }
            // maxErrors can be null, in which case the tolerance allows no errors (see SoftOpts.enabled()).
            SoftOpts soft = new SoftOpts(cfg.gamma, cfg.maxErrors,tol,pen);
            internalSolve(accessMap, cfg, rolePermission,roleUser, onlyOncePermission,soft); // weiterreichen
        }
        else {
            // Hard-Modi: kein SoftOpts (null)
            internalSolve(accessMap, cfg , rolePermission,roleUser, onlyOncePermission,null);
        }
    }


    // ══════════════════════════════════════════════════════════════
    //  KERN-LOGIK
    // ══════════════════════════════════════════════════════════════
    private static final class SoftOpts {
        final double   gamma;
        final Integer  maxErrors;
        final boolean  useTolerance, usePenalty;

        /**
         * Allocated by addCoverage only when enabled() holds; sp marks an object an account
         * receives without a grant, sm a granted object it does not receive, both indexed
         * [account][object].
         */
        BoolVar[][] sp, sm;                 // Slack-Variablen

        SoftOpts(double gamma, Integer maxErrors,
                 boolean useTolerance, boolean usePenalty) {
            this.gamma        = gamma;
            this.maxErrors    = maxErrors;
            this.useTolerance = useTolerance;
            this.usePenalty   = usePenalty;
        }
        /**
         * The && binds tighter than ||, so this reads (useTolerance && maxErrors != null) ||
         * (usePenalty && gamma != 0). PENALTY_ONLY with gamma = 0 or TOLERANCE_ONLY without
         * maxErrors therefore creates no slack variables and falls back to exact coverage.
         */
        boolean enabled() { return useTolerance && maxErrors != null || usePenalty && gamma != 0; }
    }

    // ─────────────────────────────────────────────────────────────
    //  Hilfsobjekte: Vars, Prep
    // ─────────────────────────────────────────────────────────────
    private static final class Prep {
        /**
         * The order of these lists fixes the a and o indices used by every variable array and by
         * extractSolution to turn indices back into names.
         */
        final List<String> accounts, objects;
        final int n, m, R;
        Prep(List<String> accounts, List<String> objects) {
            this.accounts = accounts;
            this.objects  = objects;
            this.n        = accounts.size();
            this.m        = objects.size();
            // At most min(accounts, objects + 1) role slots are modelled. The extra slot can stay
            // object-free for accounts with an empty grant set. For example, 5 accounts and
            // 3 objects give R = 4. Each slot is used or left idle through z.
            this.R        = Math.min(n, m + 1);
        }
    }
    /**
     * x is R×m, y is n×R and z has length R; every constraint builder uses the same index
     * meanings.
     */
    private static final class Vars {
        final BoolVar[][] x;   // role→object
        final BoolVar[][] y;   // account→role
        final BoolVar[]   z;   // role active
        Vars(BoolVar[][] x, BoolVar[][] y, BoolVar[] z) {
            this.x = x; this.y = y; this.z = z;
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  HAUPT-SOLVER
    // ══════════════════════════════════════════════════════════════
    private void internalSolve(Map<String, Set<String>> accessMap,
                               Settings cfg,
                               List<Set<String>> rolePermission,
                               List<Set<String>> roleUser,
                               boolean onlyOncePermission,
                               SoftOpts soft) {

        // The native OR-Tools library has to be loaded before the CpModel below is created.
        Loader.loadNativeLibraries();

        /* 0 – Vorbereitung */
        Prep prep = prepare(accessMap);

        /* 1 – Modell + Variablen */
        CpModel model = new CpModel();
        Vars vars = createVars(model, prep.R, prep.m, prep.n);

        /* 2 – Concepts / Struktur */
        if (onlyOncePermission)
            addOnlyOncePermission(model, vars.x, prep.R, prep.m);

        linkRoleUsage(model, vars.y, vars.z, prep.n, prep.R);
        // Each account must hold at least one role, which together with y → z forces at least one
        // active role slot.
        addAtLeastOneRolePerUser(model, vars.y, prep.n);

        /* 3 – Coverage  (∑ x·y  =  UA  inkl. Soft-Slack) */
        addCoverage(model, accessMap, prep.accounts, prep.objects, vars, soft);

        // The per-account cap applies only in MIN_ASSIGNMENTS_BOUND and only for k > 0, so the
        // default k = 0 means unlimited; a small k can leave the model without a solution, which
        // triggers the exception after solving.
        if (cfg.mode == ObjectiveMode.MIN_ASSIGNMENTS_BOUND && cfg.k > 0)
            addLimitRolesPerUser(model, vars.y, prep.n, cfg.k);

        /* 4 – Density-Modus: benötigt w_r Variablen */
        IntVar[] w = null;
        // w stays null outside the density mode, and buildObjective only reads it in
        // MAX_ROLE_DENSITY_SIMPLE.
        if (cfg.mode == ObjectiveMode.MAX_ROLE_DENSITY_SIMPLE)
            w = buildDensityVars(model, vars, prep.n, prep.m, prep.R);

        /* 5 – Zielfunktion */
        buildObjective(model, cfg, vars, soft, w);

        /* 6 – Solver starten */
        CpSolver solver = configureSolver(cfg);
        CpSolverStatus st = solver.solve(model);
        // FEASIBLE is accepted too, so a run stopped by maxSec returns the best solution found
        // rather than a proven optimum; any other status aborts before the output lists are
        // touched.
        if (st != CpSolverStatus.OPTIMAL && st != CpSolverStatus.FEASIBLE)
            throw new IllegalStateException("No solution – Status = " + st);

        /* 7 – Ergebnis ziehen */
        extractSolution(solver, vars, prep.accounts, prep.objects,
                prep.R, prep.m, prep.n, rolePermission, roleUser);
    }

    // ─────────────────────────────────────────────────────────────
    //  Prepare  –  Knoten sammeln
    // ─────────────────────────────────────────────────────────────
    private Prep prepare(Map<String, Set<String>> accessMap) {
        List<String> accounts = new ArrayList<>(accessMap.keySet());
        Set<String> objSet = new HashSet<>();
        // Objects are the union of all grant sets, so an object no account holds never gets an
        // index; HashSet order makes object indices arbitrary but consistent within one call.
        for (Set<String> s : accessMap.values()) objSet.addAll(s);
        List<String> objects = new ArrayList<>(objSet);
        return new Prep(accounts, objects);
    }

    // ─────────────────────────────────────────────────────────────
    //  Variablen anlegen & Grundrelationen definieren
    // ─────────────────────────────────────────────────────────────
    private Vars createVars(CpModel model, int R, int m, int n) {

        // Variable count grows as R·m + n·R + R; with 100 accounts and 50 objects R = 51, giving
        // 2550 x, 5100 y and 51 z variables.
        BoolVar[][] x = new BoolVar[R][m];
        BoolVar[][] y = new BoolVar[n][R];
        BoolVar[]   z = new BoolVar[R];

        for (int r = 0; r < R; r++) {
            z[r] = model.newBoolVar("z_" + r);
            for (int o = 0; o < m; o++)
                x[r][o] = model.newBoolVar("x_" + r + "_" + o);
        }
        for (int a = 0; a < n; a++)
            for (int r = 0; r < R; r++) {
                y[a][r] = model.newBoolVar("y_" + a + "_" + r);
                // An account can only use an active slot, which is what makes the z sum in
                // MIN_ROLES count the roles actually in use.
                model.addImplication(y[a][r], z[r]);   // y → z
            }
        return new Vars(x, y, z);
    }

    // ─────────────────────────────────────────────────────────────
    //  Concept: exactly one role per permission
    // ─────────────────────────────────────────────────────────────
    private void addOnlyOncePermission(CpModel model,
                                       BoolVar[][] x, int R, int m) {
        for (int o = 0; o < m; o++) {
            BoolVar[] permInRoles = new BoolVar[R];
            for (int r = 0; r < R; r++) permInRoles[r] = x[r][o];
            // The sum over all R slots of x[r][o] equals 1, so no two role slots share an object.
            model.addEquality(LinearExpr.sum(permInRoles), 1);
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  Concept: y[a][r] invalid if z[r]=0 (bereits implicit, aber ok)
    // ─────────────────────────────────────────────────────────────
    private void linkRoleUsage(CpModel model, BoolVar[][] y,
                               BoolVar[] z, int n, int R) {
        for (int a = 0; a < n; a++)
            for (int r = 0; r < R; r++)
                model.addImplication(y[a][r], z[r]);
    }

    // ─────────────────────────────────────────────────────────────
    //  Concept: jeder User ≥ 1 Rolle  (Zeilen-Summe ≥ 1)
    // ─────────────────────────────────────────────────────────────
    private void addAtLeastOneRolePerUser(CpModel model,
                                          BoolVar[][] y, int n) {

        for (int a = 0; a < n; a++) {
            // The identity map only widens the element type so the stream can produce the IntVar[]
            // that LinearExpr.sum accepts.
            IntVar[] userRoles = Arrays.stream(y[a])
                    .map(v -> v)
                    .toArray(IntVar[]::new);

            model.addGreaterOrEqual(LinearExpr.sum(userRoles), 1);
        }
    }

    private void addLimitRolesPerUser(CpModel model,
                                      BoolVar[][] y, int n, int k) {
        for (int a = 0; a < n; a++) {
            IntVar[] yRow = Arrays.stream(y[a])
                    .map(v -> v)
                    .toArray(IntVar[]::new);
            // Same row sum as in addAtLeastOneRolePerUser with an upper bound; internalSolve calls
            // this only for k > 0, so the at-least-one and at-most-k rows can hold together.
            model.addLessOrEqual(LinearExpr.sum(yRow), k);
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  Coverage (User↔Objekt)   mit optionalem Slack
    // ─────────────────────────────────────────────────────────────
    private void addCoverage(CpModel model,
                             Map<String, Set<String>> accessMap,
                             List<String> accounts,
                             List<String> objects,
                             Vars vars,
                             SoftOpts soft) {

        int n = accounts.size();
        int m = objects.size();
        int R = vars.z.length;

        // Slack arrays exist only when enabled(); the tolerance block below and the penalty block
        // in buildObjective test conditions that each imply enabled(), so they only read allocated
        // arrays.
        if (soft != null && soft.enabled()) {
            soft.sp = new BoolVar[n][m];
            soft.sm = new BoolVar[n][m];
            for (int a = 0; a < n; a++)
                for (int o = 0; o < m; o++) {
                    soft.sp[a][o] = model.newBoolVar("sp_" + a + "_" + o);
                    soft.sm[a][o] = model.newBoolVar("sm_" + a + "_" + o);
                }
        }

        // Access → coverage
        for (int a = 0; a < n; a++) {
            // Objects outside the account's grant set must receive zero coverage, granted ones
            // coverage of one.
            Set<String> granted = accessMap.get(accounts.get(a));
            for (int o = 0; o < m; o++) {
                boolean allowed = granted.contains(objects.get(o));

                IntVar[] products = new IntVar[R];
                for (int r = 0; r < R; r++) {
                    // p equals y[a][r]·x[r][o], so it is 1 exactly when account a holds role r and
                    // role r contains object o; this adds n·m·R booleans, 255000 for 100 accounts
                    // and 50 objects.
                    BoolVar p = model.newBoolVar("p_" + a + "_" + r + "_" + o);
                    model.addMultiplicationEquality(
                            p, new IntVar[]{vars.y[a][r], vars.x[r][o]});
                    products[r] = p;
                }

                if (soft != null && soft.enabled()) {               // Slack einbauen
                    // Σ products + sm − sp = allowed
                    LinearExprBuilder lhs = LinearExpr.newBuilder();
                    for (IntVar pVar : products) lhs.addTerm(pVar, 1);
                    lhs.addTerm(soft.sm[a][o], 1);
                    lhs.addTerm(soft.sp[a][o], -1);
                    // Worked cases: granted but given by no role (sum 0) forces sm = 1; not
                    // granted but given by one role (sum 1) forces sp = 1; granted and given by
                    // two roles (sum 2) forces sp = 1 and sm = 0.
                    model.addEquality(lhs.build(), allowed ? 1 : 0);
                } else {
                    // Exact mode: a granted object must come from exactly one of the account's
                    // roles, not just at least one; two roles both giving it make the sum 2 and
                    // the constraint unsatisfiable.
                    model.addEquality(LinearExpr.sum(products), allowed ? 1 : 0);
                }
            }
        }

        // Tolerance-Limit
        if (soft != null && soft.useTolerance && soft.maxErrors != null) {
            List<IntVar> allSlack = new ArrayList<>();
            for (int a = 0; a < n; a++)
                for (int o = 0; o < m; o++) {
                    allSlack.add(soft.sp[a][o]);
                    allSlack.add(soft.sm[a][o]);
                }
            IntVar[] slackArr = allSlack.toArray(new IntVar[0]);
            // The cap counts every sp and sm set to 1 across the whole matrix, so maxErrors = 3
            // allows at most three missing or extra account-object pairs in total.
            model.addLessOrEqual(LinearExpr.sum(slackArr), soft.maxErrors);
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  Density-Bonus:  w_r ≤ Σ_a y[a][r]  &  w_r ≤ Σ_o x[r][o]
    // ─────────────────────────────────────────────────────────────
    private IntVar[] buildDensityVars(CpModel model,
                                      Vars vars,
                                      int n, int m, int R) {

        // One w_r per slot, including idle ones; an idle slot has no users through y → z, so its
        // w_r is forced to 0.
        IntVar[] w = new IntVar[R];
        for (int r = 0; r < R; r++) {
            LinearExprBuilder sumUsers = LinearExpr.newBuilder();
            for (int a = 0; a < n; a++) sumUsers.addTerm(vars.y[a][r], 1);

            LinearExprBuilder sumPerms = LinearExpr.newBuilder();
            for (int o = 0; o < m; o++) sumPerms.addTerm(vars.x[r][o], 1);

            // The upper bound min(n, m) is at most R, and w_r is capped by both the user count and the
            // permission count of role r.
            w[r] = model.newIntVar(0, Math.min(n, m), "w_" + r);
            model.addLessOrEqual(w[r], sumUsers.build());
            // Together the two bounds hold w_r at or below min(users of r, objects of r), so a
            // role scores only if it is both held by several accounts and carries several objects;
            // with positive gamma the objective pushes w_r up to that minimum.
            model.addLessOrEqual(w[r], sumPerms.build());
        }
        return w;
    }

    // ─────────────────────────────────────────────────────────────
    //  Zielfunktion aufbauen
    // ─────────────────────────────────────────────────────────────
    private void buildObjective(CpModel model,
                                Settings cfg,
                                Vars vars,
                                SoftOpts soft,
                                IntVar[] w) {

        LinearExprBuilder obj = LinearExpr.newBuilder();

        switch (cfg.mode) {

            case MIN_ROLES        -> { for (BoolVar v : vars.z)                 obj.add(v); }
            // MIN_ASSIGNMENTS_BOUND shares this objective; its k limit is a constraint added by
            // addLimitRolesPerUser.
            case MIN_ASSIGNMENTS, MIN_ASSIGNMENTS_BOUND -> { for (BoolVar[] row : vars.y) for (BoolVar v : row)           obj.add(v); }
            case COMBINED -> {
                // CP-SAT needs integer coefficients, so weights are scaled by 1000 and rounded:
                // alpha = 1.5 gives 1500, while alpha = 0.0004 rounds to 0 and removes the z
                // terms.
                long aCoef = Math.round(cfg.alpha * 1000);
                long bCoef = Math.round(cfg.beta  * 1000);
                for (BoolVar v : vars.z)
                    obj.addTerm(v, aCoef);
                for (BoolVar[] row : vars.y)
                    for (BoolVar v : row)
                        obj.addTerm(v, bCoef);
            }
            case MAX_ROLE_DENSITY_SIMPLE -> {
                long balanceCoef = Math.round(cfg.gamma   * 1000);
                // The negative coefficient turns minimisation into maximising Σ w_r; with the
                // default gamma = 0 the coefficient is 0 and every feasible solution gets the same
                // objective value.
                if (w != null) for (IntVar wr : w) obj.addTerm(wr, -balanceCoef);
            }

            // The three soft modes share the α·z + β·y part and differ only through the SoftOpts
            // flags, so TOLERANCE_ONLY adds no slack cost here and relies on the maxErrors cap
            // alone.
            case COMBINED_SLACK, TOLERANCE_ONLY, PENALTY_ONLY -> {
                long aCoef = Math.round(cfg.alpha * 1000);
                long bCoef = Math.round(cfg.beta  * 1000);
                for (BoolVar v : vars.z)
                    obj.addTerm(v, aCoef);
                for (BoolVar[] row : vars.y)
                    for (BoolVar v : row)
                        obj.addTerm(v, bCoef);

                // Penalty für Slack, wenn aktiviert
                if (soft != null && soft.usePenalty && soft.gamma != 0) {
                    // Each slack unit, missing or extra, costs gCoef; gamma = 0.5 gives 500, so
                    // with alpha = 1 two violated pairs cost as much as one extra active role.
                    long gCoef = Math.round(soft.gamma  * 1000);
                    for (BoolVar[] row : soft.sp)
                        for (BoolVar v : row)
                            obj.addTerm(v, gCoef);
                    for (BoolVar[] row : soft.sm)
                        for (BoolVar v : row)
                            obj.addTerm(v, gCoef);
                }
            }
            default -> throw new IllegalArgumentException("Unknown ObjectiveMode: " + cfg.mode);
        }
        // Every mode is minimised; maximisation goals are expressed as negative coefficients.
        model.minimize(obj.build());
    }

    // ─────────────────────────────────────────────────────────────
    //  Solver-Parameter
    // ─────────────────────────────────────────────────────────────
    private CpSolver configureSolver(Settings cfg) {
        CpSolver solver = new CpSolver();
        if (cfg.threads > 0)
            solver.getParameters().setNumSearchWorkers(cfg.threads);
        if (cfg.maxSec > 0)
            solver.getParameters().setMaxTimeInSeconds(cfg.maxSec);
        // Search logging is switched off, so solving prints no progress output.
        solver.getParameters().setLogSearchProgress(false);
        return solver;
    }

    // ─────────────────────────────────────────────────────────────
    //  Ergebnis einsammeln
    // ─────────────────────────────────────────────────────────────
    private void extractSolution(CpSolver solver,
                                 Vars vars,
                                 List<String> accounts,
                                 List<String> objects,
                                 int R, int m, int n,
                                 List<Set<String>> rolePermission,
                                 List<Set<String>> roleUser) {

        for (int r = 0; r < R; r++) {
            if (solver.booleanValue(vars.z[r])) {

                Set<String> perms = new HashSet<>();
                Set<String> users = new HashSet<>();

                for (int o = 0; o < m; o++)
                    if (solver.booleanValue(vars.x[r][o])) perms.add(objects.get(o));

                for (int a = 0; a < n; a++)
                    if (solver.booleanValue(vars.y[a][r])) users.add(accounts.get(a));

                // Slots with z = 1 but no users or no objects are skipped as well, so the output
                // holds only roles that link at least one account to at least one object.
                if (!users.isEmpty() && !perms.isEmpty()) {
                    // The caller's lists are appended to and never cleared, and both appends
                    // happen together so the two lists grow in step.
                    roleUser.add(users);
                    rolePermission.add(perms);
                }
            }
        }
    }
}
