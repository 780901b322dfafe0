package kd.data.fsa.common.constant;

/**
 * Form ids and parameter-template groups of the app's pages.
 */
public class FSAUIConstants {

    /** the data collection form; also the group of its data-source parameter templates */
    public static final String FID_DATA_COLLECTION = "fsa_data_collection";

    private FSAUIConstants() {
    }
}
