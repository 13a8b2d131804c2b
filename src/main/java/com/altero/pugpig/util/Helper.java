package com.altero.pugpig.util;

/** The log under the name that the older Products classes use: PPLog.Log. */
public class Helper extends PPLog {
}
