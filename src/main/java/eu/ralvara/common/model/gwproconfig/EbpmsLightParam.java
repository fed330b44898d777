/*
 * Holds one EBPMS parameter as a value plus a source tag and a write-protection tag, either
 * unpacked from a number by the package-private constructor or set by the caller. setValue
 * replaces the value and forces both tags, and a reset flag, to the state of a user setting or of
 * a reset. isDefault, isConfiguredValue and equals read these fields so callers can tell a device
 * default from a configured or cleared value, and getCopy duplicates all four fields.
 */
package eu.ralvara.common.model.gwproconfig;

/**
 * Class to represent EBPMS parameters in a GWProConfig. Here the important values are:
 * value, setting it to null will trigger write to eBPMS to delete the value from the config!
 *
 */
public class EbpmsLightParam {

    public enum ebpmsParamSource {
        CONFIGURED,
        EBS,
        DETECTED,
        DEFAULT
    }

    public enum ebpmsParamProtected {
        CONFIGURED,
        EBS,
        DETECTED,
        DEFAULT,
        ALL_ALLOWED
    }

    /**
     * Null when the decoded source code is not 0, 1, 2 or 4, or when nothing was decoded.
     */
    private ebpmsParamSource source = null; // params source
    private ebpmsParamProtected writeProtect = null; // params write-protection
    private Integer value = null; // parameters value - null to delete config
    /**
     * Set by setValue(null) and cleared by setValue with a number; while set, isDefault returns
     * false.
     */
    private boolean resetRequested = false;

    // the encoded value holds the write-protection in bits 28-31,
    // the source in bits 24-27 and the value in the lowest 16 bits
    EbpmsLightParam(String hexValue) {
        // The string is parsed as a base-10 long, e.g. "16777221" (0x01000005) gives value 5,
        // source code 1 (EBS) and protection code 0 (CONFIGURED). If parsing throws, the catch
        // leaves all three fields null because none was assigned yet.
        if ((hexValue != null) && (hexValue.length() > 0)) {
            try {
                long enc = Long.parseLong(hexValue);
                value = (int) (0xFFFF & enc); // convert to int
                // Shifting by 7*4 = 28 bits and masking with 0xF isolates bits 28-31; the next
                // line shifts by 24 bits for bits 24-27.
                int iPp = (int) ((enc >> (7 * 4)) & 0xF);
                int iPs = (int) ((enc >> (6 * 4)) & 0xF);

                // Source codes 3 and 5 to 15 leave source null.
                switch (iPs) {
                    case 0:
                        source = ebpmsParamSource.CONFIGURED;
                        break;
                    case 1:
                        source = ebpmsParamSource.EBS;
                        break;
                    case 2:
                        source = ebpmsParamSource.DETECTED;
                        break;
                    case 4:
                        source = ebpmsParamSource.DEFAULT;
                        break;
                    default:
                        source = null;
                }

                // Protection code 7 maps to ALL_ALLOWED; codes 3, 5, 6 and 8 to 15 leave
                // writeProtect null.
                switch (iPp) {
                    case 0:
                        writeProtect = ebpmsParamProtected.CONFIGURED;
                        break;
                    case 1:
                        writeProtect = ebpmsParamProtected.EBS;
                        break;
                    case 2:
                        writeProtect = ebpmsParamProtected.DETECTED;
                        break;
                    case 4:
                        writeProtect = ebpmsParamProtected.DEFAULT;
                        break;
                    case 7:
                        writeProtect = ebpmsParamProtected.ALL_ALLOWED;
                        break;
                    default:
                        writeProtect = null;
                }

                // this encoded value carries no usable value, so leave it null
                if (enc == 0x74000000L) {
                    // 0x74000000 decodes to ALL_ALLOWED, DEFAULT and value 0. Only this exact
                    // number turns the 0 into null, so a word with the same tags and a nonzero low
                    // part keeps its value.
                    value = null;
                }

            } catch (Exception e) {
            }
        } else {
            source = null;
            writeProtect = null;
            value = null;
        }
    }

    public EbpmsLightParam() {
    }

    /**
     * A number marks the parameter as user-configured. Null instead switches to ALL_ALLOWED and
     * DEFAULT with resetRequested set, so both isConfiguredValue and isDefault then return false.
     */
    public void setValue(Integer value) {
        this.value = value;
        if (value != null) {
            resetRequested = false;
            writeProtect = ebpmsParamProtected.CONFIGURED;
            source = ebpmsParamSource.CONFIGURED;
        } else {
            resetRequested = true;
            writeProtect = ebpmsParamProtected.ALL_ALLOWED;
            source = ebpmsParamSource.DEFAULT;
        }
    }

    /**
     * Example: a parameter decoded from 0x74000000 is default, but the same tags and null value
     * reached through setValue(null) are not, because resetRequested is true.
     */
    public boolean isDefault() {
        // default if no source or source default
        if (((source == null) || (source == ebpmsParamSource.DEFAULT)) &&
                // default if no write-protection or everything allowed
                ((writeProtect == null) || (writeProtect == ebpmsParamProtected.ALL_ALLOWED)) &&
                // no value or 0 means default
                ((value == null) || (value == 0)) && !resetRequested) {
            return true;
        }
        return false;
    }

    /**
     * Takes an EbpmsLightParam, so it overloads rather than overrides Object.equals, and calls
     * typed as Object do not reach it. Values match when both are null or hold the same int;
     * resetRequested is not compared.
     */
    public boolean equals(EbpmsLightParam param) {
        return param != null &&
                param.getSource() == this.source &&
                param.getWriteProtect() == this.writeProtect &&
                (this.value != null || param.getValue() == null) &&
                (this.value == null || param.getValue() != null) &&
                (this.value == null || param.getValue().intValue() == this.value.intValue());
    }


    public ebpmsParamSource getSource() {
        return source;
    }

    public ebpmsParamProtected getWriteProtect() {
        return writeProtect;
    }

    public Integer getValue() {
        return value;
    }

    public boolean isConfiguredValue() {
        return ((value != null) && (writeProtect == ebpmsParamProtected.CONFIGURED) && (source == ebpmsParamSource.CONFIGURED));
    }

    public boolean isResetRequested() {
        if (resetRequested) {
            return true;
        }
        return false;
    }

    /**
     * The reset flag is copied too, so the copy answers isDefault and isResetRequested the same
     * way.
     */
    public EbpmsLightParam getCopy() {
        EbpmsLightParam copy = new EbpmsLightParam();
        copy.source = this.source;
        copy.writeProtect = this.writeProtect;
        copy.value = this.value;
        copy.resetRequested = this.resetRequested;
        return copy;
    }

}
