/*
 * Lists subscription period lengths, ordered from shortest (Daily) to longest (Yearly).
 */
package com.ellenia.model;

public enum SubTime {
    Daily, Weekly, Monthly, Quarterly, Half_Yearly, Yearly
}
