package kd.data.fsa.common.enums;

/**
 * Page type of the source parameter setting form: the parameters of a data source or of a combination measure.
 * It travels by name in the form's custom parameters.
 */
public enum FSAParamTemplateCatelogEnum {
    DATASOURCE_FIELD,
    COMBINATION_PARAM
}
