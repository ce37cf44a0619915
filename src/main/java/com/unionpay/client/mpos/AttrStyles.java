/*
 * Holds four constant int arrays of attribute ids, grouped under a nested Styleable class. The
 * class computes nothing, so its values only matter to code that reads an entry by its position,
 * and they should not be reordered.
 */
package com.unionpay.client.mpos;

public final class AttrStyles {


    public static final class Styleable {

        public static final int[] attrsA = {

                16842964, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996

        };


        public static final int[] attrsB = {

                2130771987, 2130771988, 2130771989, 2130771990

        };


        public static final int[] attrsC = {
                2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973,
                2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981,
                2130771982, 2130771983, 2130771984, 2130771985, 2130771986
        };


        public static final int[] attrsD = {

                2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003

        };
    }

}
