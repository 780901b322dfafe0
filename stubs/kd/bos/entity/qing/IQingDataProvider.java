// Stand-in for the platform's BI data-provider contract (host program, not rebuilt): the BI engine asks a provider
// for its start parameter, its meta and its data pages, then disposes it (the console's "qing" command does that).
package kd.bos.entity.qing;

public interface IQingDataProvider {
    String getFilterParameter();

    void setFilterParameter(String filterParameter);

    String getSchemaAdditionalTag(String pageId);

    QingMeta getMeta(String pageId);

    QingData getData(String pageId, int startRow, int limit);

    void dispose();
}
