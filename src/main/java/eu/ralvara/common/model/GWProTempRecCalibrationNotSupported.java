package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Reply telling the UI that the OBU cannot calibrate its temperature recorder.
 */
public class GWProTempRecCalibrationNotSupported implements Serializable
{
    private static final long serialVersionUID = 1L;
}
