package com.dradetor.mobile.library.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A frequent department of the user; toString() is the saved line that the String constructor
 * reads back (name null for a line it cannot read).
 */
public class UserDefaultDeptItem {
    /**
     * name=(.+) is greedy and may hold ';', so "clinicID=3;name=a;b" reads back name "a;b".
     */
    private static final Pattern LINE = Pattern.compile("clinicID=(\\d+);name=(.+)");
    private int clinicID;
    private String name;

    public UserDefaultDeptItem() {
    }

    public UserDefaultDeptItem(String line) {
        // line must not be null; a line that does not match leaves clinicID 0 and name null.
        Matcher m = LINE.matcher(line.trim());
        if (m.matches()) {
            clinicID = Integer.parseInt(m.group(1));
            name = m.group(2);
        }
    }

    @Override
    public String toString() {
        // A null name is written as "name=null", which reads back as the name "null".
        return "clinicID=" + clinicID + ";name=" + name;
    }

    public int getClinicID() {
        return clinicID;
    }

    public void setClinicID(int clinicID) {
        this.clinicID = clinicID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
