/*
 * Orders Word objects by repeatCalc, highest first, casting its raw arguments to Word.
 */
package com.veltario.oxford3000.database;

import java.util.Comparator;

public class WordRepeatComparator implements Comparator {

    @Override
    public int compare(Object o, Object o1) {
        return this.compareRepeat((Word) o, (Word) o1);
    }

    public int compareRepeat(Word first, Word second) {
        // With first at 2 and second at 5 this returns 3, so first sorts after second.
        return second.getRepeatCalc() - first.getRepeatCalc();
    }
}
