/*
 * Shows the signal and robot performance values on two progress bars and on their percentage
 * labels.
 */
package com.velmeza.itrade

fun MainActivity.applyPerformanceData(
    signalPerformance: Int,
    robotPerformance: Int
) {
    performanceProgress.progress = signalPerformance
    performancePercentage.text = "$signalPerformance%"
    robotPerformanceProgress.progress = robotPerformance
    robotPerformancePercentage.text = "$robotPerformance%"
}
