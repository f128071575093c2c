package solnotra.zpe.core;

import solnotra.generic.JBPair;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The declarations of a compiled program, as name and value pairs: functions (a wrapper node
 * whose next is the function node), records, structures, global variables and modules.
 */
@SuppressWarnings("rawtypes")
public class YASSCompiledProgram implements Serializable {

    private static final long serialVersionUID = 1L;

    public ArrayList<JBPair> functions = new ArrayList<>();
    public ArrayList<JBPair> record_structures = new ArrayList<>();
    public ArrayList<JBPair> structures = new ArrayList<>();
    public ArrayList<JBPair> variables = new ArrayList<>();
    public ArrayList<JBPair> modules = new ArrayList<>();
}
