// Stand-in for the directory picker library com.macao.directorypicker, which no registry serves;
// only the members the app calls: the keys of the picker's extras.
package com.macao.directorypicker;

public class e_2 {
    /** Extra (boolean): list folders only. */
    public static final String a = "onlyDirs";
    /** Extra (int): the caller's request code. */
    public static final String e = "requestCode";
    /** Result extra (String): the chosen folder's absolute path. */
    public static final String f = "chosenDir";
}
