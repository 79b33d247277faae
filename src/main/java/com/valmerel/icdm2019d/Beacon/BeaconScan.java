/*
 * Recognizes Bluetooth LE advertisements that carry a fixed sixteen-byte pattern, reads two 16-bit
 * numbers after it, and turns the reported signal strength into distance strings by two formulas.
 * Android passes each scan result to onLeScan. The distance helpers and the nested smoothing
 * filter all live inside the anonymous callback and share no state with one another.
 */
package com.valmerel.icdm2019d.Beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.math.BigDecimal;

public class BeaconScan {


    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    boolean patternFound = true;
                    // Bytes 9 through 24 must all equal 0xCC. The first mismatch clears the flag
                    // and ends the loop.
                    for (int i = 9; i < 25; i++) {
                        if ((scanRecord[i] & 0xFF) != 0xCC) {
                            patternFound = false;
                            break;
                        }
                    }
                    if (patternFound) {
                        // Read big-endian: bytes 0x01 and 0x02 give 256 + 2 = 258. The 0xFF mask
                        // stops negative Java bytes from sign-extending.
                        int major = ((scanRecord[25] & 0xFF) << 8) + (scanRecord[26] & 0xFF);
                        int minor = ((scanRecord[27] & 0xFF) << 8) + (scanRecord[28] & 0xFF);

                        String distance = getDistance(rssi, -62);
                        String calculatedDistance = calculateDistance(-62, rssi);

                    }
                }

                private String getDistance(double rssi, int ref_tx) {
                    // Uses an exponent of 2. With rssi -72 and ref_tx -62, 10^((-62 + 72) / 20) =
                    // 10^0.5 ≈ 3.162, which becomes "3.16" after the four-character cut.
                    double distance = Math.pow(10d, ((double) ref_tx - rssi) / (10 * 2));
                    String s = BigDecimal.valueOf(distance).toPlainString();
                    return s.substring(0, Math.min(4, s.length()));
                }

                protected String calculateDistance(int measuredPower, double rssi) {
                    double d = 0.0;
                    double distance = -1.0;
                    // An rssi of exactly 0 returns "-1.0" and never divides.
                    if (rssi == 0) {
                        return String.valueOf(distance);
                    }

                    // With both values negative, the ratio is positive. For rssi -72 and
                    // measuredPower -62, the ratio is about 1.161, so the curve gives 0.89976 *
                    // 1.161^7.7095 + 0.111 ≈ 2.96.
                    double ratio = rssi * 1.0 / measuredPower;
                    if (ratio < 1.0) {
                        d = Math.pow(ratio, 10);
                        String s = BigDecimal.valueOf(d).toPlainString();
                        return s.substring(0, 4);
                    } else {
                        distance = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;

                        String s = String.valueOf(distance);
                        return s.substring(0, 4);
                    }
                }


                // Each update first recomputes the gain K and the error P from Q and R, then moves
                // X toward the measurement by the fraction K. With P = 1 the first gain is about
                // 0.999, so the first reading nearly replaces the start value. The second gain
                // falls to about 0.5.
                class KalmanFilter {
                    private double Q = 0.00001;
                    private double R = 0.001;
                    private double X = 0, P = 1, K;

                    KalmanFilter(double initValue) {
                        X = initValue;
                    }

                    private void measurementUpdate() {
                        K = (P + Q) / (P + Q + R);
                        P = R * (P + Q) / (R + P + Q);
                    }

                    public double update(double measurement) {
                        measurementUpdate();
                        X = X + (measurement - X) * K;
                        return X;
                    }
                }


            };

}
