package de.melvinia.gadget;

/**
 * The script connector as the connector resource names it: it is the NTFSConnector of this gadget,
 * so its workpath, logpath and gdConfig are the NTFSConnector's.
 */
public class ScriptConnector extends NTFSConnector {

    /**
     * Only serialVersionUID is declared; everything else is inherited as it is.
     */
    private static final long serialVersionUID = 1L;
}
