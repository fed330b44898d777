/*
 * Builds per-sensor trackers that turn raw readings into NORMAL, HIGH or LOW. Separate high and
 * low margins keep a reading that wobbles near a limit from flipping the state on every update.
 * Each tracker keeps only its current state; callers feed readings through update and read the
 * result with getState.
 */
package com.solmetor.lib.proxy.common.temperaturenotification;

import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;

/**
 * Creates the state machine of a sensor: a temperature above max + hysteresisHigh is HIGH, below
 * min - hysteresisLow is LOW; it is NORMAL again once back inside the range by the hysteresis.
 */
public class TemperatureStateMachineFactory {

    /**
     * Takes the range's limits once at creation, so later changes to the range object do not reach
     * the tracker.
     */
    public static ITemperatureStateMachine create(TemperatureRange range, double hysteresisHigh, double hysteresisLow) {
        return new HysteresisStateMachine(range.getMinTemperature(), range.getMaxTemperature(), hysteresisHigh, hysteresisLow);
    }

    private static class HysteresisStateMachine implements ITemperatureStateMachine {
        private final double mMin;
        private final double mMax;
        private final double mHystHigh;
        private final double mHystLow;
        private TemperatureState mState = TemperatureState.TEMPERATURE_STATE_NORMAL;

        HysteresisStateMachine(double min, double max, double hystHigh, double hystLow) {
            mMin = min;
            mMax = max;
            mHystHigh = hystHigh;
            mHystLow = hystLow;
        }

        @Override
        public boolean update(TemperatureSensor sensor) {
            Double t = sensor.getTemperature();
            // A sensor without a reading leaves the state as it is and reports no change.
            if (t == null) {
                return false;
            }
            TemperatureState next = mState;
            switch (mState) {
                case TEMPERATURE_STATE_NORMAL:
                    if (t > mMax + mHystHigh) {
                        next = TemperatureState.TEMPERATURE_STATE_HIGH;
                    } else if (t < mMin - mHystLow) {
                        next = TemperatureState.TEMPERATURE_STATE_LOW;
                    }
                    break;
                // HIGH is left only when the reading falls to max minus the margin, not merely
                // below max. Example: with min 2, max 8 and both margins 1, the state goes HIGH
                // above 9 and returns to NORMAL at 7 or less, so 7.5 stays HIGH.
                case TEMPERATURE_STATE_HIGH:
                    if (t < mMin - mHystLow) {
                        next = TemperatureState.TEMPERATURE_STATE_LOW;
                    } else if (t <= mMax - mHystHigh) {
                        next = TemperatureState.TEMPERATURE_STATE_NORMAL;
                    }
                    break;
                // LOW mirrors HIGH: it returns to NORMAL at min plus the margin (3 in the
                // example). A jump past either outer limit goes straight to the opposite extreme.
                case TEMPERATURE_STATE_LOW:
                    if (t > mMax + mHystHigh) {
                        next = TemperatureState.TEMPERATURE_STATE_HIGH;
                    } else if (t >= mMin + mHystLow) {
                        next = TemperatureState.TEMPERATURE_STATE_NORMAL;
                    }
                    break;
            }
            // True only on a real transition, so a caller can act once per change.
            boolean changed = next != mState;
            mState = next;
            return changed;
        }

        @Override
        public TemperatureState getState() {
            return mState;
        }
    }
}
