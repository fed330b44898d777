package eu.ralvara.common.model;

import java.io.Serializable;

public class GWProTempRecCalibrationNotSupported implements Serializable
{
    private static final long serialVersionUID = 1L;
}
