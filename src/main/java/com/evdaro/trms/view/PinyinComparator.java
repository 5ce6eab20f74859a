package com.evdaro.trms.view;

import com.evdaro.trms.entity.PapersInfo;

import java.util.Comparator;

public class PinyinComparator implements Comparator<PapersInfo> {

    @Override
    public int compare(PapersInfo o1, PapersInfo o2) {
        // "@" sorts before everything and "#" after everything; all other names use plain String
        // order. Equal names are equal, "@" and "#" too.
        if (o1.name.equals(o2.name)) {
            return 0;
        } else if (o1.name.equals("@")
                || o2.name.equals("#")) {
            return -1;
        } else if (o1.name.equals("#")
                || o2.name.equals("@")) {
            return 1;
        } else {
            return o1.name.compareTo(o2.name);
        }
    }

}
