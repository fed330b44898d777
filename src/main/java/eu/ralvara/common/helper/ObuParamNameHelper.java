/*
 * Holds fixed parameter tables for two gateway kinds, GW_BASIC and GW_PRO, and looks up which
 * parameters a "from|to" limit-code string selects for a given OBU type. The static initializer
 * first fills one ordered list per kind with ParamSpec entries, then indexes each list by
 * ParamSpec.getLongId() into a per-kind map. getParamSpecsFromLimitCodes picks the map that
 * matches the OBU type, parses one or two numbers from the string and collects the matching
 * entries. The tables are static and filled once when the class loads; the lookup method only
 * reads them.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.connect.ParamSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so the tables are shared by every caller in the JVM. Class
 * initialization fills them before any caller can reach the lookup method.
 */
public class ObuParamNameHelper {

	/**
	 * Ordered GW_BASIC entries, kept in insertion order so the long-id map below can be built from
	 * them in one pass.
	 */
	private static final ArrayList<ParamSpec> paramSpecsGwBasic = new ArrayList<>();
	/**
	 * Ordered GW_PRO entries. Besides the first table, this one also has entries whose first
	 * constructor argument is 1, with second arguments that start again from 1.
	 */
	private static final ArrayList<ParamSpec> paramSpecsGwPro = new ArrayList<>();

	private static final Map<String, ParamSpec> btParamName2ParamSpecsGwBasic = new HashMap<>();
	/**
	 * GW_BASIC lookup by long id, filled from paramSpecsGwBasic at the end of the static block.
	 * This map, not the list, is what getParamSpecsFromLimitCodes searches.
	 */
	private static final Map<Long,ParamSpec> btParamLongId2ParamSpecsGwBasic = new HashMap<>();
	/**
	 * GW_PRO lookup by long id, filled the same way from paramSpecsGwPro. Two entries with equal
	 * long ids would leave only the later one here.
	 */
	private static final Map<Long,ParamSpec> btParamLongId2ParamSpecsGwPro = new HashMap<>();
	
	/**
	 * The two constants hold 0 and 1, the same two values used as the first ParamSpec constructor
	 * argument in the tables. The tables themselves use the literals, not these constants.
	 */
	public static class edfParamGroups {
		public static final byte PARAM_GROUP_TPMS_2 = (byte)0;
		public static final byte PARAM_GROUP_TPMS_3 = (byte)1;
	}

	static {
		//
		// GW-BASIC
		//
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)1,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition00"}));
		// The GW_BASIC LONG entries run with second argument 1 to 26 in steps of one. Each entry
		// carries a single name, and the two digits at the end of the name advance in rows of
		// four.
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)2,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition01"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)3,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition02"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)4,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition03"}));

		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)5,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition10"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)6,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition11"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)7,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition12"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)8,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition13"}));

		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)9,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition20"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)10,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition21"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)11,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition22"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)12,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition23"}));

		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)13,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition30"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)14,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition31"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)15,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition32"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)16,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition33"}));

		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)17,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition40"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)18,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition41"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)19,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition42"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)20,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition43"}));

		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)21,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition50"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)22,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition51"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)23,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition52"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)24,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition53"}));

		// Ids 25 and 26 end the LONG run with the names ending 08 and 09. The digit pattern breaks
		// here, so the name cannot be worked out from the id by any arithmetic rule.
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)25,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition08"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)26,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition09"}));

		// The GW_BASIC STRING entries fill ids 27 to 52. They repeat the suffix order of ids 1 to
		// 26, so id n+26 carries the same suffix as id n; for example, 27 pairs with 1 (suffix 00)
		// and 52 with 26 (suffix 09).
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)27,OBUParam.fv_type.STRING,new String[] {"p_TyreConf00"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)28,OBUParam.fv_type.STRING,new String[] {"p_TyreConf01"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)29,OBUParam.fv_type.STRING,new String[] {"p_TyreConf02"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)30,OBUParam.fv_type.STRING,new String[] {"p_TyreConf03"}));

		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)31,OBUParam.fv_type.STRING,new String[] {"p_TyreConf10"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)32,OBUParam.fv_type.STRING,new String[] {"p_TyreConf11"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)33,OBUParam.fv_type.STRING,new String[] {"p_TyreConf12"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)34,OBUParam.fv_type.STRING,new String[] {"p_TyreConf13"}));

		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)35,OBUParam.fv_type.STRING,new String[] {"p_TyreConf20"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)36,OBUParam.fv_type.STRING,new String[] {"p_TyreConf21"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)37,OBUParam.fv_type.STRING,new String[] {"p_TyreConf22"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)38,OBUParam.fv_type.STRING,new String[] {"p_TyreConf23"}));

		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)39,OBUParam.fv_type.STRING,new String[] {"p_TyreConf30"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)40,OBUParam.fv_type.STRING,new String[] {"p_TyreConf31"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)41,OBUParam.fv_type.STRING,new String[] {"p_TyreConf32"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)42,OBUParam.fv_type.STRING,new String[] {"p_TyreConf33"}));

		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)43,OBUParam.fv_type.STRING,new String[] {"p_TyreConf40"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)44,OBUParam.fv_type.STRING,new String[] {"p_TyreConf41"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)45,OBUParam.fv_type.STRING,new String[] {"p_TyreConf42"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)46,OBUParam.fv_type.STRING,new String[] {"p_TyreConf43"}));

		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)47,OBUParam.fv_type.STRING,new String[] {"p_TyreConf50"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)48,OBUParam.fv_type.STRING,new String[] {"p_TyreConf51"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)49,OBUParam.fv_type.STRING,new String[] {"p_TyreConf52"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)50,OBUParam.fv_type.STRING,new String[] {"p_TyreConf53"}));

		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)51,OBUParam.fv_type.STRING,new String[] {"p_TyreConf08"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)52,OBUParam.fv_type.STRING,new String[] {"p_TyreConf09"}));

		// Ids 53, 54 and 55 close the GW_BASIC table, so its ids under first argument 0 are
		// contiguous from 1 to 55.
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)53,OBUParam.fv_type.LONG,new String[] {"p_TpmsMode"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)54,OBUParam.fv_type.LONG,new String[] {"p_SensorsTimeout"}));
		paramSpecsGwBasic.add(new ParamSpec((byte)0,(byte)55,OBUParam.fv_type.LONG,new String[] {"p_EbsExtFuncActiv"}));

		//
		// GW-PRO
		//
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)1,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition00"}));
		// GW_PRO repeats the GW_BASIC LONG entries for ids 1 to 26 exactly, names included.
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)2,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition01"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)3,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition02"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)4,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition03"}));

		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)5,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition10"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)6,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition11"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)7,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition12"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)8,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition13"}));

		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)9,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition20"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)10,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition21"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)11,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition22"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)12,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition23"}));

		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)13,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition30"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)14,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition31"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)15,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition32"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)16,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition33"}));

		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)17,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition40"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)18,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition41"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)19,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition42"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)20,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition43"}));

		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)21,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition50"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)22,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition51"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)23,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition52"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)24,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition53"}));

		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)25,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition08"}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)26,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition09"}));
		
		// Here the STRING entries at ids 27 to 52 differ from GW_BASIC. Each carries a ten-slot
		// name array with names only in slots 0 and 5 and null in every other slot. Code that
		// reads these arrays must allow for null elements.
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)27,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure00",null,null,null,null,"p_CompensatePressure00",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)28,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure01",null,null,null,null,"p_CompensatePressure01",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)29,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure02",null,null,null,null,"p_CompensatePressure02",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)30,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure03",null,null,null,null,"p_CompensatePressure03",null,null,null,null}));

		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)31,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure10",null,null,null,null,"p_CompensatePressure10",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)32,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure11",null,null,null,null,"p_CompensatePressure11",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)33,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure12",null,null,null,null,"p_CompensatePressure12",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)34,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure13",null,null,null,null,"p_CompensatePressure13",null,null,null,null}));

		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)35,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure20",null,null,null,null,"p_CompensatePressure20",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)36,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure21",null,null,null,null,"p_CompensatePressure21",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)37,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure22",null,null,null,null,"p_CompensatePressure22",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)38,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure23",null,null,null,null,"p_CompensatePressure23",null,null,null,null}));

		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)39,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure30",null,null,null,null,"p_CompensatePressure30",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)40,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure31",null,null,null,null,"p_CompensatePressure31",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)41,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure32",null,null,null,null,"p_CompensatePressure32",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)42,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure33",null,null,null,null,"p_CompensatePressure33",null,null,null,null}));

		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)43,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure40",null,null,null,null,"p_CompensatePressure40",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)44,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure41",null,null,null,null,"p_CompensatePressure41",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)45,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure42",null,null,null,null,"p_CompensatePressure42",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)46,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure43",null,null,null,null,"p_CompensatePressure43",null,null,null,null}));

		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)47,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure50",null,null,null,null,"p_CompensatePressure50",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)48,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure51",null,null,null,null,"p_CompensatePressure51",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)49,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure52",null,null,null,null,"p_CompensatePressure52",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)50,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure53",null,null,null,null,"p_CompensatePressure53",null,null,null,null}));

		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)51,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure08",null,null,null,null,"p_CompensatePressure08",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)52,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure09",null,null,null,null,"p_CompensatePressure09",null,null,null,null}));

		// The entries with first argument 1 restart their second argument at 1. They rely on the
		// first argument to tell them apart from the entries with first argument 0. This LONG run
		// covers ids 1 to 24, so ids 25 and 26 do not exist under first argument 1.
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)1,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition60"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)2,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition61"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)3,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition62"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)4,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition63"}));

		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)5,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition70"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)6,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition71"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)7,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition72"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)8,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition73"}));

		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)9,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition80"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)10,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition81"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)11,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition82"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)12,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition83"}));

		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)13,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition90"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)14,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition91"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)15,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition92"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)16,OBUParam.fv_type.LONG,new String[]{"p_SensorPosition93"}));

		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)17,OBUParam.fv_type.LONG,new String[]{"p_SensorPositionA0"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)18,OBUParam.fv_type.LONG,new String[]{"p_SensorPositionA1"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)19,OBUParam.fv_type.LONG,new String[]{"p_SensorPositionA2"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)20,OBUParam.fv_type.LONG,new String[]{"p_SensorPositionA3"}));

		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)21,OBUParam.fv_type.LONG,new String[]{"p_SensorPositionB0"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)22,OBUParam.fv_type.LONG,new String[]{"p_SensorPositionB1"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)23,OBUParam.fv_type.LONG,new String[]{"p_SensorPositionB2"}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)24,OBUParam.fv_type.LONG,new String[]{"p_SensorPositionB3"}));

		// The STRING entries with first argument 1 start at 27, as those with first argument 0 do,
		// and stop at 50. Ids 25, 26, 51 and 52 are absent under first argument 1, so a range that
		// spans them finds nothing there.
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)27,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure60",null,null,null,null,"p_CompensatePressure60",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)28,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure61",null,null,null,null,"p_CompensatePressure61",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)29,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure62",null,null,null,null,"p_CompensatePressure62",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)30,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure63",null,null,null,null,"p_CompensatePressure63",null,null,null,null}));

		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)31,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure70",null,null,null,null,"p_CompensatePressure70",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)32,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure71",null,null,null,null,"p_CompensatePressure71",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)33,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure72",null,null,null,null,"p_CompensatePressure72",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)34,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure73",null,null,null,null,"p_CompensatePressure73",null,null,null,null}));

		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)35,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure80",null,null,null,null,"p_CompensatePressure80",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)36,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure81",null,null,null,null,"p_CompensatePressure81",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)37,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure82",null,null,null,null,"p_CompensatePressure82",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)38,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure83",null,null,null,null,"p_CompensatePressure83",null,null,null,null}));

		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)39,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure90",null,null,null,null,"p_CompensatePressure90",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)40,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure91",null,null,null,null,"p_CompensatePressure91",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)41,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure92",null,null,null,null,"p_CompensatePressure92",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)42,OBUParam.fv_type.STRING,new String[]{"p_NominalPressure93",null,null,null,null,"p_CompensatePressure93",null,null,null,null}));

		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)43,OBUParam.fv_type.STRING,new String[]{"p_NominalPressureA0",null,null,null,null,"p_CompensatePressureA0",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)44,OBUParam.fv_type.STRING,new String[]{"p_NominalPressureA1",null,null,null,null,"p_CompensatePressureA1",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)45,OBUParam.fv_type.STRING,new String[]{"p_NominalPressureA2",null,null,null,null,"p_CompensatePressureA2",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)46,OBUParam.fv_type.STRING,new String[]{"p_NominalPressureA3",null,null,null,null,"p_CompensatePressureA3",null,null,null,null}));

		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)47,OBUParam.fv_type.STRING,new String[]{"p_NominalPressureB0",null,null,null,null,"p_CompensatePressureB0",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)48,OBUParam.fv_type.STRING,new String[]{"p_NominalPressureB1",null,null,null,null,"p_CompensatePressureB1",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)49,OBUParam.fv_type.STRING,new String[]{"p_NominalPressureB2",null,null,null,null,"p_CompensatePressureB2",null,null,null,null}));
		paramSpecsGwPro.add(new ParamSpec((byte)1,(byte)50,OBUParam.fv_type.STRING,new String[]{"p_NominalPressureB3",null,null,null,null,"p_CompensatePressureB3",null,null,null,null}));

		// These two entries come after the first-argument-1 block, but they use first argument 0.
		// List order is therefore not sorted by id. Id 54 never appears in GW_PRO. Id 55 uses a
		// different name string from the GW_BASIC id 55 entry.
		paramSpecsGwPro.add(new ParamSpec((byte)0,(byte)53,OBUParam.fv_type.LONG,new String[] {"p_TpmsMode"}));
		paramSpecsGwPro.add(new ParamSpec((byte) 0, (byte) 55, OBUParam.fv_type.LONG, new String[] {"p_EbsExtendedFunctionActivation"}));

		// The indexes are built only after both lists are complete, and inside the same static
		// block. Because of this, every table entry can be found by its long id as soon as the
		// class is usable.
		for(ParamSpec ps: paramSpecsGwBasic) {
			btParamLongId2ParamSpecsGwBasic.put(ps.getLongId(), ps);
		}

		// Same indexing for GW_PRO. If two entries had the same long id, put would overwrite the
		// earlier one and only the later one could be found.
		for(ParamSpec ps: paramSpecsGwPro) {
			btParamLongId2ParamSpecsGwPro.put(ps.getLongId(), ps);
		}
	}

	/**
	 * Returns the entries whose long ids fall in the range given by limitCodes. Null comes back
	 * when the OBU type is neither GW_BASIC nor GW_PRO, when limitCodes is null, when the first
	 * number is negative, or when a number fails to parse. A non-null result is a new list,
	 * possibly empty, holding the shared ParamSpec objects in ascending long-id order.
	 */
	public static ArrayList<ParamSpec> getParamSpecsFromLimitCodes(String limitCodes, OBU.OBUType obuType) {
		try {
			// Both bounds start at -1, which marks them as absent. A missing second part therefore
			// leaves limitCodeTo negative and sends the code to the single-id branch.
			long limitCodeFrom=-1,limitCodeTo=-1;
			ArrayList<ParamSpec> ret = null;
			// Only the two named OBU types select a map. Any other value, including null, leaves
			// this null, and the method then falls through to return null.
			Map<Long, ParamSpec> btParamLongId2ParamSpecs = null;
			if(obuType==OBU.OBUType.GW_BASIC) {
				btParamLongId2ParamSpecs = btParamLongId2ParamSpecsGwBasic;
			} else if(obuType==OBU.OBUType.GW_PRO) {
				btParamLongId2ParamSpecs = btParamLongId2ParamSpecsGwPro;
			}
			if(btParamLongId2ParamSpecs!=null) {
				String[] limitCodeParts = null;
				if(limitCodes!=null) {
					// The pipe is escaped because String.split takes a regular expression and a
					// bare "|" would match the empty string. Trailing empty parts are dropped by
					// split, so "7|" gives ["7"] and is handled as a single id.
					limitCodeParts = limitCodes.split("\\|");
				}
				if(limitCodeParts!=null) {
					if(limitCodeParts.length>0) {
						// Long.parseLong throws NumberFormatException on an empty or non-numeric
						// part, and the catch below turns that into a null result. For example, ""
						// and "|7" both parse an empty first part and return null.
						limitCodeFrom = Long.parseLong(limitCodeParts[0]);
					}
					// Parts after the second are never read, so "1|5|9" behaves like "1|5".
					if(limitCodeParts.length>1) {
						limitCodeTo = Long.parseLong(limitCodeParts[1]);
					}
					// A negative first number, such as "-1|5", skips the lookup and ends in the
					// final return null rather than an empty list.
					if(limitCodeFrom>=0) {
						ret = new ArrayList<ParamSpec>();
						// A range is used only when the second bound is present and strictly
						// greater than the first. "3|3" and "10|5" both fall to the else branch
						// and look up only the first number, 3 and 10 respectively.
						if(limitCodeTo>=0 && limitCodeTo>limitCodeFrom) {
							// Both bounds are inclusive and every long in between is probed, so
							// the loop runs to−from+1 times however many ids exist. For GW_BASIC,
							// "25|28" checks 25, 26, 27 and 28 and returns four entries in that
							// order.
							for(long i=limitCodeFrom;i<=limitCodeTo;i++) {
								// Ids with no entry are skipped silently, so gaps in the table
								// shorten the result without signalling anything. If no id in the
								// range matches, the list comes back empty rather than null.
								if(btParamLongId2ParamSpecs.containsKey(i)) {
									ret.add(btParamLongId2ParamSpecs.get(i));
								}
							}
						} else {
							// In the single-id case the result has either one entry or none. An
							// unknown id such as 999 gives an empty list, not null.
							if(btParamLongId2ParamSpecs.containsKey(limitCodeFrom)) {
								ret.add(btParamLongId2ParamSpecs.get(limitCodeFrom));
							}
						}
						// The result returns from inside the try block, so a successful lookup
						// never reaches the null return at the end of the method.
						return ret;
					}
				}
			}
		} catch(Exception e) {
			// unparsable limit codes yield null
		}
		// Every failed condition and every parse exception end here, so callers cannot tell a bad
		// string from an unsupported OBU type.
		return null;
	}

}
