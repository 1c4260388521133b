package com.calvoto.videotomp3.outfolder;

import com.calvoto.videotomp3.outfolder.model.OutItem;

import java.io.File;
import java.util.Comparator;

/**
 * Sort types of the output lists: 0/1 date modified, 2/3 file name, 4/5 size; even values are
 * descending (newest, Z to A, largest first), odd ones ascending. 0 is the default.
 */
public class SortComparatorFactory {

    public static Comparator<OutItem> createComparator(final int sortType) {
        return new Comparator<OutItem>() {
            @Override
            public int compare(OutItem a, OutItem b) {
                int result;
                switch (sortType / 2) {
                    case 1:
                        result = new File(a.path).getName().compareToIgnoreCase(new File(b.path).getName());
                        break;
                    case 2:
                        result = Long.compare(a.size, b.size);
                        break;
                    default:
                        result = Long.compare(a.dateModified, b.dateModified);
                        break;
                }
                return sortType % 2 == 0 ? -result : result;
            }
        };
    }
}
