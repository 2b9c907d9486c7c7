package com.daldelin.freedownloader.net;

import java.util.ArrayList;

public class RegexUtils {

    public static String firstMatch(String text, String regex) {
        return CommonUtils.findFirstGroup(text, regex);
    }

    public static ArrayList<String> allGroupMatches(String text, String regex) {
        return CommonUtils.findAllGroups(text, regex);
    }
}
