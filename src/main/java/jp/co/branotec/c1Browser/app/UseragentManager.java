package jp.co.branotec.c1Browser.app;

import jp.co.branotec.c1Browser.Constants;

/**
 * Holds device model codes. Only the string values matter. The constant names and trailing labels
 * do not always match the code's letters; for example, KYOCERA_URBANO_V01 holds "KYV31".
 */
public class UseragentManager implements Constants {

    /**
     * Values are exact model codes as written; for example, INFOBAR_A03 is "KYV33".
     */
    private static final String INFOBAR_A03 = "KYV33";
    private static final String GALAXY_Tab_S_SCT21 = "SCT21";
    private static final String HTC_J_butterfly_HTL23 = "HTL23";
    private static final String KYOCERA_URBANO_V01 = "KYV31";
    private static final String KYOCERA_TORQUE_G01 = "KYY24";
    private static final String KYOCERA_URBANO_L03 = "KYY23";
    private static final String KYOCERA_URBANO_L02 = "KYY22";
    private static final String KYOCERA_DIGNO_M_KYL22 = "KYL22";
    private static final String LG_isai_VL_LGV31 = "LGV31";
    private static final String LG_isai_FL_LGL24 = "LGL24";
    private static final String LG_G_Flex_LGL23 = "LGL23";
    private static final String LG_isai_LGL22 = "LGL22";
    private static final String GALAXY_Note_Edge_SCL24 = "SCL24";
    private static final String GALAXY_S5_SCL23 = "SCL23";
    private static final String AQUOS_SERIE_SHL25 = "SHL25";
    private static final String AQUOS_PAD_SHT22 = "SHT22";
    private static final String AQUOS_SERIE_mini_SHV31 = "SHV31";
    private static final String AQUOS_PHONE_SERIE_mini_SHL24 = "SHL24";
    private static final String AQUOS_PHONE_SERIE_SHL23 = "SHL23";
    private static final String AQUOS_PHONE_SERIE_SHL22 = "SHL22";
    private static final String Xperia_Z3_SOL26 = "SOL26";
    private static final String Xperia_Z2_Tablet_SOT21 = "SOT21";
    private static final String Xperia_ZL2_SOL25 = "SOL25";
    private static final String Xperia_Z_Ultra_SOL24 = "SOL24";
    private static final String Xperia_Z1_SOL23 = "SOL23";
    /**
     * These constants are private and used only in SCREENSHOT_SHARE_MODEL_NAMES. A new model code
     * has effect only once it is added to that array too.
     */
    private static final String ASUS_MeMO_Pad_8 = "AST21";

    /**
     * スクリーンショットモードでモデル判定をする場合に対象となるモデル名のリストです。
     */
    public static final String[] SCREENSHOT_SHARE_MODEL_NAMES = new String[] {
         ASUS_MeMO_Pad_8, // ASUS MeMO Pad 8

         INFOBAR_A03,           // au infobar A03
         HTC_J_butterfly_HTL23, // HTC J butterfly HTL23
         KYOCERA_URBANO_V01,    // 京セラ URBANO V01
         KYOCERA_TORQUE_G01,    // 京セラ TORQUE G01
         KYOCERA_URBANO_L03,    // 京セラ URBANO L03
         KYOCERA_URBANO_L02,    // 京セラ URBANO L02
         KYOCERA_DIGNO_M_KYL22, // 京セラ DIGNO M
         LG_isai_VL_LGV31,      // LG isai VL LGV31
         LG_isai_FL_LGL24,      // LG isai FL LGL24
         LG_G_Flex_LGL23,       // LG G Flex LGL23
         LG_isai_LGL22,         // LG isai LGL22
         GALAXY_Tab_S_SCT21,    // Galaxy TabS SCT21
        GALAXY_Note_Edge_SCL24, // Galaxy Note Edge SCL24
        GALAXY_S5_SCL23,       // Galaxy S5 SCL23
        AQUOS_SERIE_mini_SHV31,// AQUOS SERIE mini SHV31
        AQUOS_SERIE_SHL25,     // AQUOS SERIE SHL25
        AQUOS_PAD_SHT22,       // AQUOS PAD SHT22
        AQUOS_PHONE_SERIE_mini_SHL24,// AQUOS PHONE SERIE mini SHL24
        AQUOS_PHONE_SERIE_SHL23,     // AQUOS PHONE SERIE SHL23
        AQUOS_PHONE_SERIE_SHL22,     // AQUOS PHONE SERIE SHL22
        Xperia_Z3_SOL26,       // Xperia Z3 SOL26
        Xperia_Z2_Tablet_SOT21,// Xperia Z2 Tablet SOT21
        Xperia_ZL2_SOL25,      // Xperia SO L25
        Xperia_Z_Ultra_SOL24,  // Xperia SO L24
        Xperia_Z1_SOL23,  // Xperia SO L23
    };
}
