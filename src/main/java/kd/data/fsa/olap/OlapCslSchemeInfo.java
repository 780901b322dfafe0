package kd.data.fsa.olap;

/**
 * 组织视图（bcm_cslscheme）
 */
public class OlapCslSchemeInfo extends OlapServerBaseMetaInfo {
}
