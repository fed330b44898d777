package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * One tire of the TPMS: position (axle, location), temperature, pressure and set pressure, the
 * overall status, the pressure state (1 high warning, 2 ok, 3 low warning, 4 low alert), the
 * temperature state (0 high warning, 1 ok, above 1 unknown) and alert flags.
 */
public class Tire implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Alert flags: the sensor reports an error. */
    public static final int FLAG_SENSOR_ERROR = 0x01;
    /** Alert flags: the tire loses air. */
    public static final int FLAG_LEAKAGE = 0x04;
    /** Alert flags: the sensor battery is low. */
    public static final int FLAG_BATTERY = 0x08;

    private int axle;
    private int location;
    private Double temperature;
    private Double pressure;
    private Double setPressure;
    private int status;
    private int statePressure;
    private int stateTemperature;
    private int flags;
    private boolean spareTire;

    public static Tire createTire(int axle, int location, double temperature, double pressure, double setPressure,
                                  int status, int statePressure, int stateTemperature, int flags, boolean spareTire)
    {
        Tire tire = new Tire();
        tire.axle = axle;
        tire.location = location;
        tire.temperature = temperature;
        tire.pressure = pressure;
        tire.setPressure = setPressure;
        tire.status = status;
        tire.statePressure = statePressure;
        tire.stateTemperature = stateTemperature;
        tire.flags = flags;
        tire.spareTire = spareTire;
        return tire;
    }

    public int getAxle()
    {
        return axle;
    }

    public int getLocation()
    {
        return location;
    }

    public Double getTemperature()
    {
        return temperature;
    }

    public Double getPressure()
    {
        return pressure;
    }

    public int getStatus()
    {
        return status;
    }

    public int getStatePressure()
    {
        return statePressure;
    }

    public int getStateTemperature()
    {
        return stateTemperature;
    }

    public boolean isSpareTire()
    {
        return spareTire;
    }

    public boolean hasSensorError()
    {
        return (flags & FLAG_SENSOR_ERROR) != 0;
    }

    public boolean hasLeakageDetected()
    {
        return (flags & FLAG_LEAKAGE) != 0;
    }

    public boolean hasBatteryAlert()
    {
        return (flags & FLAG_BATTERY) != 0;
    }

    public boolean hasUnknownTemperatureState()
    {
        return stateTemperature > 1;
    }
}
