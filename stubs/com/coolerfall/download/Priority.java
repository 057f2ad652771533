/* Stand-in for the coolerfall download library: request priorities. */
package com.coolerfall.download;

public enum Priority { LOW, NORMAL, HIGH }
