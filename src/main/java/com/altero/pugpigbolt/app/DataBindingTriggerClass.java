package com.altero.pugpigbolt.app;

/**
 * Used by the data binding annotation processor
 * to trigger compilation of data binding classes.
 */
public class DataBindingTriggerClass {}
