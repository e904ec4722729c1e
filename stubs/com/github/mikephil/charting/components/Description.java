/*
 * Stand-in for the chart library's Description, which no registry reachable here serves: the
 * chart's caption. The app only ever turns it off, so this stand-in carries no text.
 */
package com.github.mikephil.charting.components;

public class Description {
}
