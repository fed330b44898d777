/*
 * Holds one vehicle's display data (name, references, picture address, alerts and tab numbers)
 * together with its on-board unit details, coupling request and sensor readings, and serializes as
 * a whole. Nearly every member is a plain accessor pair with no checks, so a null wrapper field
 * means that value was never set. createDummy builds sample vehicles from a fixed table keyed by
 * id, and getChamberCount is the only method that derives a value, which it does by scanning the
 * tab list.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.gwproconfig.InstallConfig;
import eu.ralvara.common.model.gwproconfig.ObuAccess;

import java.io.Serializable;
import java.util.ArrayList;

public class Vehicle implements Serializable
{
    /**
     * Explicit version, so Java serialization checks compatibility against this number rather than
     * a computed one.
     */
    private static final long serialVersionUID = 9L;

    private String uniqueId;
    private String name;
    private String bestDeviceName;
    private String vehicleRef01;
    private String vehicleRef02;
    private String pictureUrl;
    /**
     * Null until set; createDummy fills it only for ids "1" and "2".
     */
    private ArrayList<Alert> vehicleAlerts;
    /**
     * getChamberCount counts the entries equal to 2, so this list must be set and free of null
     * entries before that call.
     */
    private ArrayList<Integer> tabs;
    private Boolean bleFeatureMissing;
    private OBU.OBUType obuType;
    /**
     * Starts false, unlike the nullable fields around it, so it always has a definite value.
     */
    private boolean isConnectedByType = false;
    private ObuAccess obuAccess = null;
    private String requestedName = null;
    private CouplingRequest.CouplingRequestState requestedState = null;
    private String obuVersion = null;
    private ObuUpdateState.State obuUpdateState = null;
    private Integer mileage;
    private Integer serviceDistance;
    private Boolean axleLifted;
    private Double tirePressure;

    private InstallConfig.vehicle_type vehicleType = null;


    /**
     * Needs a non-null id, because switching on a null String throws NullPointerException. Every
     * result gets the same mileage, service distance and tabs [0, 4]. Ids "1" to "7" also get a
     * name, a short reference and a picture, while any other id keeps the long default reference
     * and leaves name, picture and alerts null.
     */
    public static Vehicle createDummy(String uniqueId)
    {
        Vehicle vehicle = new Vehicle();
        vehicle.setUniqueId(uniqueId);
        vehicle.setMileage(1234567);
        vehicle.setServiceDistance(6543);
        // Default reference, which every matched case below overwrites.
        vehicle.setVehicleRef01("VIN 134563245678964323245");

        // Shared by all cases but attached only where alerts are added; for the other ids
        // vehicleAlerts stays null rather than empty.
        ArrayList<Alert> list = new ArrayList<>();

        switch (uniqueId) {
            case "1":
                vehicle.setName("528 - Scania");
                vehicle.setVehicleRef01("528");

                vehicle.setPictureUrl("https://cdn.example/pubpix/truck.png");
                list.add(Alert.createDummy(3, "https://cdn.example/pubpix/ic_dot_red.png"));
                vehicle.setVehicleAlerts(list);
                break;
            case "5":
                vehicle.setName("189 - Scania");
                vehicle.setVehicleRef01("189");

                vehicle.setPictureUrl("https://cdn.example/pubpix/truck.png");
                break;
            // Example: id "2" yields reference "431" and a list of two alerts, built with 3 and
            // then with 0.
            case "2":
                vehicle.setName("431 - Iveco");
                vehicle.setVehicleRef01("431");

                vehicle.setPictureUrl("https://cdn.example/pubpix/truck.png");
                list.add(Alert.createDummy(3, "https://cdn.example/pubpix/ic_dot_red.png"));
                list.add(Alert.createDummy(0, "https://cdn.example/pubpix/ThermoKing_alarm_rot.png"));
                vehicle.setVehicleAlerts(list);
                break;
            case "3":
                vehicle.setName("640 - Iveco");
                vehicle.setVehicleRef01("640");

                vehicle.setPictureUrl("https://cdn.example/pubpix/truck.png");
                break;
            case "4":
                vehicle.setName("188 - Renault");
                vehicle.setVehicleRef01("188");

                vehicle.setPictureUrl("https://cdn.example/pubpix/truck.png");
                break;
            case "6":
                vehicle.setName("709 - MAN");
                vehicle.setVehicleRef01("709");

                vehicle.setPictureUrl("https://cdn.example/pubpix/truck.png");
                break;
            case "7":
                vehicle.setName("173 - MAN");
                vehicle.setVehicleRef01("173");

                vehicle.setPictureUrl("https://cdn.example/pubpix/truck.png");
                break;
        }

        // Tabs
        ArrayList<Integer> tabList = new ArrayList<Integer>();
        // These values contain no 2, so getChamberCount returns 0 for every dummy vehicle.
        tabList.add(0);
        tabList.add(4);
        vehicle.setTabs(tabList);

        return vehicle;
    }

    public Integer getMileage()
    {
        return mileage;
    }

    public void setMileage(Integer mileage)
    {
        this.mileage = mileage;
    }

    public Integer getServiceDistance()
    {
        return serviceDistance;
    }

    public void setServiceDistance(Integer serviceDistance)
    {
        this.serviceDistance = serviceDistance;
    }

    /**
     * Returns null when never set, so unboxing the result directly can throw.
     */
    public Boolean isAxleLifted()
    {
        return axleLifted;
    }

    public void setAxleLifted(Boolean axleLifted)
    {
        this.axleLifted = axleLifted;
    }

    public Double getTirePressure()
    {
        return tirePressure;
    }

    public void setTirePressure(Double tirePressure)
    {
        this.tirePressure = tirePressure;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getBestDeviceName()
    {
        return bestDeviceName;
    }

    public void setBestDeviceName(String bestDeviceName)
    {
        this.bestDeviceName = bestDeviceName;
    }

    public String getVehicleRef01()
    {
        return vehicleRef01;
    }

    public void setVehicleRef01(String vehicleRef01)
    {
        this.vehicleRef01 = vehicleRef01;
    }

    public String getVehicleRef02()
    {
        return vehicleRef02;
    }

    public void setVehicleRef02(String vehicleRef02)
    {
        this.vehicleRef02 = vehicleRef02;
    }

    public String getPictureUrl()
    {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl)
    {
        this.pictureUrl = pictureUrl;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this vehicle.
     */
    public ArrayList<Alert> getVehicleAlerts()
    {
        return vehicleAlerts;
    }

    public void setVehicleAlerts(ArrayList<Alert> vehicleAlerts)
    {
        this.vehicleAlerts = vehicleAlerts;
    }

    public ArrayList<Integer> getTabs()
    {
        return tabs;
    }

    public void setTabs(ArrayList<Integer> tabs)
    {
        this.tabs = tabs;
    }

    /**
     * The comparison unboxes each Integer, so it compares values rather than references. Example:
     * tabs [0, 2, 2, 4] gives 2. Requires tabs to be set and to hold no null entries.
     */
    public int getChamberCount()
    {
        int count = 0;
        for (Integer tabNumber : this.getTabs()) {
            if (tabNumber == 2) count++;
        }
        return count;
    }

    public OBU.OBUType getObuType()
    {
        return obuType;
    }

    public void setObuType(OBU.OBUType obuType)
    {
        this.obuType = obuType;
    }

    public ObuAccess getObuAccess()
    {
        return obuAccess;
    }

    public void setObuAccess(ObuAccess obuAccess)
    {
        this.obuAccess = obuAccess;
    }

    public String getRequestedName()
    {
        return requestedName;
    }

    public void setRequestedName(String requestedName)
    {
        this.requestedName = requestedName;
    }

    public CouplingRequest.CouplingRequestState getRequestedState()
    {
        return requestedState;
    }

    public void setRequestedState(CouplingRequest.CouplingRequestState requestedState)
    {
        this.requestedState = requestedState;
    }

    public Boolean isBleFeatureMissing()
    {
        return bleFeatureMissing;
    }

    public void setBleFeatureMissing(Boolean bleFeatureMissing)
    {
        this.bleFeatureMissing = bleFeatureMissing;
    }

    public String getObuVersion()
    {
        return obuVersion;
    }

    public void setObuVersion(String obuVersion)
    {
        this.obuVersion = obuVersion;
    }

    public void setObuUpdateState(ObuUpdateState.State obuUpdateState)
    {
        this.obuUpdateState = obuUpdateState;
    }

    public ObuUpdateState.State getObuUpdateState()
    {
        return obuUpdateState;
    }

    public InstallConfig.vehicle_type getVehicleType()
    {
        return vehicleType;
    }

    public void setVehicleType(InstallConfig.vehicle_type vehicleType)
    {
        this.vehicleType = vehicleType;
    }

    public boolean isConnectedByType()
    {
        return isConnectedByType;
    }

    public void setConnectedByType(boolean connectedByType)
    {
        isConnectedByType = connectedByType;
    }
}
