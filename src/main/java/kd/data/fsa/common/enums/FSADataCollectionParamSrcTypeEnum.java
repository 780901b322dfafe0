package kd.data.fsa.common.enums;

/**
 * Source type of a data collection: the number of its data-source parameter template.
 */
public enum FSADataCollectionParamSrcTypeEnum {
    XH_BCM("bcmParamSource");

    private final String code;

    FSADataCollectionParamSrcTypeEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
