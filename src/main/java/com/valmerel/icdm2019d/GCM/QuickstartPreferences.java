/*
 * Holds two string constants naming the registration-complete and registration-generating states.
 */
package com.valmerel.icdm2019d.GCM;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REGISTRATION_GENERATING = "registrationGenerating";
}
