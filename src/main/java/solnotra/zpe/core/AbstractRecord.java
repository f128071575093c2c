package solnotra.zpe.core;

import java.io.Serializable;

/**
 * A record declaration: its name and the field declarations in its body.
 */
public class AbstractRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;
    public IAST code;
    public byte access;

    public AbstractRecord(String name, IAST code, int scope) {
        this.name = name;
        this.code = code;
        this.access = (byte) scope;
    }
}
