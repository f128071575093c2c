package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The built-in Date object: a moment in time, the time it was made unless set otherwise.
 */
public class DateObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    private Date date = new Date();

    public DateObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "Date");
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
