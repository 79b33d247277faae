/*
 * Single-method callback interface that hands an implementer one string through getGCM.
 */
package com.valmerel.icdm2019d.GCM;

public interface CallGCM_IMP {
    void getGCM(String gcm);
}
