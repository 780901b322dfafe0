/*
 * Exercises the multi-member F7 for the Entity dimension. Each test opens it from a recording
 * parent form, picks tree nodes with a fill type, adds them to the chosen list and reads the
 * member set returned on OK. Other tests cover the cslscheme field: its default on open, the
 * fallback when it is cleared in a newly built plug-in, and a scheme without members, where both
 * add-all and loadCompeteMember yield nothing.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;

class FSAMultipleMemberF7BasePluginTest {
    private static final Long MODEL = 5_000_000_001L;
    /**
     * Tree node id of the member whose descendants the first test expects back.
     */
    private static final String G1 = "5000010002";

    private RecordingTestPlugin parent;

    @BeforeEach
    void reset() {
        Host.reset();
        // The parent is the recording plug-in of a plain test form; its closed field captures the
        // close event of each F7 opened from it.
        parent = (RecordingTestPlugin) Host.open("test_plugin_form", null).getPlugins().get(0);
    }

    private HostView open(boolean completeMember) {
        // Only completeMember varies between tests; the other arguments are fixed.
        FSAMultipleMemberF7BasePlugin.openF7(parent, "组织", MODEL, "Entity", null, "selectMembers", completeMember,
                true, null, null, null);
        return Host.current();
    }

    /**
     * Selects the nodes, sets the fill type and then clicks add, in the order a user would; add
     * with no node selected only shows a tip.
     */
    private void add(HostView f7, String fillType, String... nodeIds) {
        ((TreeView) f7.getControl("membertreeap")).selectNodes(List.of(nodeIds));
        f7.setValue("memrangdecombo", fillType);
        f7.click("addoneb");
    }

    @SuppressWarnings("unchecked")
    private Set<String> returnedNumbers() {
        Set<OlapServerDimMemberMetaInfo> set = (Set<OlapServerDimMemberMetaInfo>) parent.closed.getReturnData();
        // Sorted into a TreeSet of numbers so failures print in a stable order; set equality
        // compares contents only.
        return set.stream().map(OlapServerDimMemberMetaInfo::getNumber).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void returnsTheDescendantsOfTheChosenMemberInTheDefaultOrgView() {
        HostView f7 = open(false);
        // On open, the scheme field already holds the default scheme.
        assertEquals(5_000_000_201L, ((DynamicObject) f7.getModel().getValue("cslscheme")).getPkValue());
        f7.click("addoneb");
        assertEquals(List.of("tip: 请先选择需要操作的成员。"), f7.getMessages());

        add(f7, "50", G1);
        f7.click("btnok");
        assertEquals("selectMembers", parent.closed.getActionId());
        // G10 shares the prefix "G1" of G1's long number but is not below it
        assertEquals(Set.of("G11", "G12"), returnedNumbers());
    }

    @Test
    void completeMembersAddTheAncestorsBelowTheCommonPath() {
        HostView f7 = open(true);
        // Two nodes are picked, but the result holds three numbers: with completeMember true, G1
        // is added as an ancestor of the picks.
        add(f7, "10", "5000010003", "5000010005");
        f7.click("btnok");
        assertEquals(new TreeSet<>(Set.of("G1", "G11", "G2")), returnedNumbers());
    }

    @Test
    void aClearedSchemeInAFreshPluginFallsBackToTheDefaultScheme() {
        HostView f7 = open(false);
        // the platform builds the plug-in anew for each request
        FSAMultipleMemberF7BasePlugin fresh = new FSAMultipleMemberF7BasePlugin();
        fresh.setView(f7);
        f7.getPlugins().set(0, fresh);
        f7.setValue("cslscheme", null);
        assertEquals(5_000_000_201L, ((DynamicObject) f7.getModel().getValue("cslscheme")).getPkValue());
        // After the fallback, the tree is rebuilt for the default scheme and describes 7 nodes.
        assertEquals(7, ((TreeView) f7.getControl("membertreeap")).describe().size());
    }

    @Test
    void aSchemeWithoutMembersOffersNoneOfAnotherScheme() {
        DynamicObject empty = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
        empty.set("number", "Empty");
        empty.set("model", BusinessDataServiceHelper.loadSingle(MODEL, "bcm_model"));
        // The empty scheme is saved so that the F7 can load it by its id.
        DataStore.get().save(new DynamicObject[]{empty});
        Long emptyId = (Long) empty.getPkValue();

        HostView f7 = open(false);
        f7.setValue("cslscheme", emptyId);
        f7.click("addallb");
        assertEquals(0, f7.getModel().getEntryRowCount("entryentity1"));

        // For the same long number, the default scheme yields one member and the empty scheme
        // none, so members are not taken from another scheme.
        assertEquals(1, FSAMultipleMemberF7BasePlugin.loadCompeteMember(parent, List.of("Entity!G!G1"), MODEL, "Entity",
                5_000_000_201L, null, null).size());
        assertEquals(0, FSAMultipleMemberF7BasePlugin.loadCompeteMember(parent, List.of("Entity!G!G1"), MODEL, "Entity",
                emptyId, null, null).size());
    }

    @Test
    void completeMembersOfRowsThatMatchNothingComeBackAsTheHashSetCallersCastTo() {
        HostView f7 = open(true);
        add(f7, "20", "5000010003");
        f7.click("btnok");
        // Even when the added rows match no members, the return data is a HashSet, which is the
        // type callers cast it to.
        assertEquals(HashSet.class, parent.closed.getReturnData().getClass());
    }
}
