// Stand-in for the sibling framework's JSON helper (outside code, not to be had here): the base of the app's
// FSAJSONUtils; its own members come with the callers that use them.
package kd.data.disf.utils;

public class IDataJsonUtil {
}
