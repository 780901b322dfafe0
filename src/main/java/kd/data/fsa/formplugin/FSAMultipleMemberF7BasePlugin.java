/*
 * Implements a modal dialog for picking several members of one OLAP dimension. A parent form opens
 * it through openF7, which passes the module, the dimension's metadata, the scheme and the filter
 * as custom parameters, and the parent receives the chosen members through its close callback. On
 * creation the dialog loads the members, caches them as JSON in the page cache and builds a tree
 * from them, and it repeats this whenever the cslscheme field changes. Users move tree members
 * into an entry grid, and each row carries a range code taken from a combo. OK expands every row
 * against the cached member list, can widen the result with ancestor members via
 * loadCompeteMember, returns the set to the parent and closes. State shared between requests lives
 * in the page cache: the member list, a tree copy, the search hits, the focus index and the root
 * id.
 */
package kd.data.fsa.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.data.fsa.olap.OlapCslSchemeInfo;
import kd.data.fsa.olap.OlapServerBaseMetaInfo;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.olap.OlapServerDimemsionMetaInfo;
import kd.data.fsa.utils.FSABcmDataProvider;

/**
 * Serves as the dialog's form plug-in and, through its static openF7 and loadCompeteMember
 * methods, as the entry point a parent form calls; it also listens to the cslscheme F7 so it can
 * filter that list.
 */
public class FSAMultipleMemberF7BasePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Keys of the custom parameters that openF7 writes and the dialog reads back; writer and
	 * reader both use these constants.
	 */
	public static final String ENTITY = "ENTITY";
	public static final String DIMENSION_ID = "DIMENSION_ID";
	public static final String MODULE_ID = "MODULEID";
	public static final String ORGANIZATION_VIEW_ID = "ORANIZATION_VIEW_ID";
	public static final String DIMENSION_NUMBER = "DIMENSION_NUMBER";
	public static final String DIMENSION_NAME = "DIMENSION_NAME";
	public static final String IS_OUTPUT_COMPLETE_MEMBER = "IS_OUTUPT_COMPLETE_MEMBER";
	public static final String INIT_MEMBER_IDS = "INIT_MEMBER_IDS";
	/**
	 * Page-cache key for the class name that getClassT loads to deserialize the cached member
	 * list; initView stores the base member-info class here.
	 */
	private static final String DIMENTITYTYPE = "DIMENTITYTYPE";

	private static final String KEY_DISPLAYBYLEVEL = "displayByLevel";
	private static final String KEY_COLUMNFILTERNAME = "columnFilterName";
	private static final String KEY_FILTERPARAMCOLLECTION = "filterParamCollection";
	private static final String MEMBERF7VIEW_TREEID = "membertreeap";
	/**
	 * Page-cache key for the JSON member list, without the dimension root, that backs the add
	 * buttons, OK and loadCompeteMember; it is absent until a non-empty load and is removed by
	 * cleanTree.
	 */
	private static final String MEMBERLIST = "FSAMultipleMemberF7BasePlugin_MEMBERLIST_CACHE";
	private static final String MEMRANGDECOMBO = "memrangdecombo";
	/**
	 * ROWLIST holds the last search hits as a JSON array, FOCUS holds the index of the highlighted
	 * hit, and TREEROOT holds a JSON copy of the tree model that is kept in step with expansion
	 * and highlighting.
	 */
	private static final String ROWLIST = "rowlist";
	private static final String FOCUS = "focus";
	private static final String TREEROOT = "treeroot";
	private static final String COLOR = "#fc8055";
	/**
	 * Id and label of the synthetic tree root, written by initView and read by initTree.
	 */
	private static final String MEMBER_ROOT_ID = "memberRootId";
	private static final String MEMBER_ROOT_NAME = "memberRootName";
	/**
	 * Field keys of the selection grid; setCurrentTabPage fills them in, and they are null until
	 * it has run.
	 */
	protected String entryentity;
	protected String mnum;
	protected String mname;
	protected String mid;
	protected String longnumber;
	protected String filltypevalue;
	protected String pid;
	/**
	 * Tree mode, defaulting to true: true builds the parent–child hierarchy, while false hangs
	 * every member directly under a root with id "0".
	 */
	protected Boolean displayByLevel;

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addListeners();
		// Registering on the cslscheme field routes its F7 through beforeF7Select, which limits
		// the list to schemes of this dialog's module.
		BasedataEdit cslscheme = this.getControl("cslscheme");
		cslscheme.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the cslscheme field is handled; other property changes are ignored.
		if ("cslscheme".equals(name)) {
			cslSchemeChange(e);
		}
	}

	private void cslSchemeChange(PropertyChangedArgs e) {
        // The first change entry carries the newly chosen scheme, and the tree is rebuilt from it.
        // A cleared scheme falls back to the module's default scheme, as on opening without one.
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        Long viewId = newValue == null ? null : newValue.getLong("id");
        // The platform builds the plug-in anew for this request, so the display mode is read again.
        Object customParam = this.getView().getFormShowParameter().getCustomParam(KEY_DISPLAYBYLEVEL);
        this.displayByLevel = customParam == null ? Boolean.TRUE : (Boolean) customParam;
        this.initView(viewId);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        Object orgViewId = fsp.getCustomParam(ORGANIZATION_VIEW_ID);
        // The view id is parsed from its string form, so either a Long or a numeric string works;
        // an absent value gives null, and for the entity member tree that means the module's
        // default scheme.
        Long organizationViewId = orgViewId == null ? null : Long.parseLong(orgViewId.toString());
        Object customParam = fsp.getCustomParam(KEY_DISPLAYBYLEVEL);
        this.displayByLevel = customParam == null ? Boolean.TRUE : (Boolean) customParam;
        this.initView(organizationViewId);
        // Must come after initView, because filltypevalue stays null until setCurrentTabPage runs
        // there; the range-code column is shown only in hierarchical mode.
        view.setVisible(this.displayByLevel, new String[]{this.filltypevalue});
    }

    /**
     * Overload used by loadCompeteMember, which has no cslscheme field to update and so passes no
     * callback.
     */
    private static Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(Long moduleId, Long viewId, String entity, Long dimId, String filterColumnName, Collection<?> filterParamCollection) {
        return loadDimensionMembers(moduleId, viewId, entity, dimId, filterColumnName, filterParamCollection, null);
    }

    /**
     * Only the entity member tree needs a scheme. A null view id is replaced by the module's
     * default scheme, an exception is raised if there is none, and the callback receives the id
     * actually used. For any other entity the callback is not called and the view id reaches the
     * provider unchanged.
     */
    private static Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(Long moduleId, Long viewId, String entity, Long dimId, String filterColumnName, Collection<?> filterParamCollection, Consumer<Long> consumer) {
        if (entity.equals("bcm_entitymembertree")) {
            if (viewId == null) {
                OlapCslSchemeInfo olapCslSchemeInfo = FSABcmDataProvider.loadDefaultCslSchemeInfo(moduleId);
                if (olapCslSchemeInfo == null) {
                    throw new KDBizException(String.format("this moduleId=%s has not DefaultScheme", moduleId));
                }
                viewId = olapCslSchemeInfo.getId();
            }
            if (consumer != null) {
                consumer.accept(viewId);
            }
        }
        return FSABcmDataProvider.loadDimensionMembers(moduleId, viewId, entity, dimId, filterColumnName, filterParamCollection, true, null);
    }

	/**
	 * Rebuilds the whole dialog for one scheme. It resets the field keys and the default
	 * visibility, reads the custom parameters, loads the members, works out the tree root, caches
	 * the member list and draws the tree. It runs on creation and on every cslscheme change.
	 */
	private void initView(Long organizationViewId) {
		setCurrentTabPage();
		setDefaultState();
		IFormView view = this.getView();
		FormShowParameter fsp = view.getFormShowParameter();

		IPageCache pageCache = this.getPageCache();
		Long moduleId = (Long) fsp.getCustomParam(MODULE_ID);
		String entity = (String) fsp.getCustomParam(ENTITY);
		Long selectDimensionId = (Long) fsp.getCustomParam(DIMENSION_ID);
		String dimensionNumber = (String) fsp.getCustomParam(DIMENSION_NUMBER);
		String dimensionName = (String) fsp.getCustomParam(DIMENSION_NAME);
		String filterColumnName = (String) fsp.getCustomParam(KEY_COLUMNFILTERNAME);
		Object filterCollection = fsp.getCustomParam(KEY_FILTERPARAMCOLLECTION);
		// getClassT reads this name back to deserialize MEMBERLIST.
		pageCache.put(DIMENTITYTYPE, "kd.data.fsa.olap.OlapServerDimMemberMetaInfo");

		// setDefaultState has just hidden cslscheme; the callback fills it with the resolved
		// scheme and shows it again, which happens only for the entity member tree.
		Map<String, OlapServerDimMemberMetaInfo> treeValue = loadDimensionMembers(moduleId, organizationViewId,
				entity, selectDimensionId, filterColumnName, (Collection<?>) filterCollection, viewId -> {
					this.getModel().setValue("cslscheme", viewId);
					view.setVisible(Boolean.TRUE, new String[]{"cslscheme"});
				});

		// With no members, or (next check) with only the dimension's own member, the tree and grid
		// are emptied and the stale member list is dropped.
		if(treeValue.size()==0){
			cleanTree();
			return;
		}
		// If the loader returned the dimension's own member under the dimension number, that
		// member becomes the tree root and is kept out of the selectable list.
		OlapServerDimMemberMetaInfo root = treeValue.get(dimensionNumber);
		List<OlapServerDimMemberMetaInfo> olapServerDimMemberMetaInfoList = treeValue.values().stream()
				.filter(p -> !p.getLongNumber().equals(dimensionNumber)).collect(Collectors.toList());
		if (olapServerDimMemberMetaInfoList.size() == 0) {
			cleanTree();
			return;
		}
		if (root != null) {
			pageCache.put(MEMBER_ROOT_ID, root.getId().toString());
			pageCache.put(MEMBER_ROOT_NAME, root.getNumber() + " " + root.getName());
		} else {
			// Without a root member, the first remaining member decides. At level 2 its parent id
			// becomes the root id; for example, a parent of 100 gives the root id "100", so
			// level-2 members hang directly under the root. Otherwise the root gets the
			// placeholder "noParentId", and in hierarchical mode members whose parent is missing
			// land in the unmatched group built by initTree.
			OlapServerDimMemberMetaInfo olapServerDimMemberMetaInfo = olapServerDimMemberMetaInfoList.get(0);
			if (olapServerDimMemberMetaInfo.getLevel() == 2) {
				pageCache.put(MEMBER_ROOT_ID, olapServerDimMemberMetaInfo.getParent().toString());
			}else{
				pageCache.put(MEMBER_ROOT_ID, "noParentId");
			}
			pageCache.put(MEMBER_ROOT_NAME, dimensionNumber + " " + dimensionName);
		}
		// This is cached only after all early returns, so MEMBERLIST exists only when a tree with
		// at least one member was built.
		pageCache.put(MEMBERLIST, SerializationUtils.toJsonString(olapServerDimMemberMetaInfoList));
		this.setMemberTree(olapServerDimMemberMetaInfoList);
	}

	/**
	 * Used when a load yields nothing to show: it removes every node and every grid row.
	 */
	private void cleanTree() {
		TreeView mTree = this.getControl(MEMBERF7VIEW_TREEID);
		mTree.deleteAllNodes();
		this.getModel().deleteEntryData(entryentity);
		// The member list of an earlier scheme no longer backs the add buttons or OK.
		this.getPageCache().remove(MEMBERLIST);
	}


	/**
	 * Grid rows are dropped together with the nodes, so every rebuild starts with an empty
	 * selection.
	 */
	protected void setMemberTree(List<OlapServerDimMemberMetaInfo> dimensionMetaInfoMap) {
		TreeView mTree = this.getControl(MEMBERF7VIEW_TREEID);
		mTree.deleteAllNodes();
		this.getModel().deleteEntryData(entryentity);
		this.initTree(mTree, dimensionMetaInfoMap);
	}

	/**
	 * Builds the node hierarchy in one pass over the list and pre-checks the ids passed as
	 * INIT_MEMBER_IDS. It expands a limited number of upper nodes and puts members whose parent
	 * was not found under a separate group node. The finished model is cached as TREEROOT for
	 * search and navigation.
	 */
	protected void initTree(TreeView tree, List<OlapServerDimMemberMetaInfo> olapServerDimMemberMetaInfoList) {
		if (olapServerDimMemberMetaInfoList == null || 0 == olapServerDimMemberMetaInfoList.size()) {
			return;
		}
		IPageCache pageCache = this.getPageCache();
		// In flat mode the root id is "0", which matches the parent id that getTreeNode gives
		// every member.
		String rootId = this.displayByLevel ? pageCache.get(MEMBER_ROOT_ID) : "0";
		TreeNode treeRoot = new TreeNode("", rootId, pageCache.get(MEMBER_ROOT_NAME));
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// openF7 always sets this parameter, using an empty set when no initial ids are given; the
		// ids are strings so they match node ids.
		Set<String> initMemberIds = new HashSet<>(
				(Collection<String>) fsp.getCustomParam(INIT_MEMBER_IDS));
		tree.addNode(treeRoot);
		tree.expand(treeRoot.getId());
		List<TreeNode> noParentTreeNode = new ArrayList<>();
		List<TreeNode> checkNodeWithoutChild = new ArrayList<>(initMemberIds.size());
		List<String> needExpandId = new ArrayList<>(20);
		for (OlapServerDimMemberMetaInfo olapServerDimMemberMetaInfo : olapServerDimMemberMetaInfoList) {
			TreeNode treeNode = this.getTreeNode(olapServerDimMemberMetaInfo);
			// A member attaches only if its parent is already in the tree, so parents must come
			// before children in the list; a child that appears before its parent falls into the
			// unmatched group.
			boolean attached = this.setChildNode(treeRoot, treeNode);
			if (attached) {
				if (initMemberIds.contains(treeNode.getId())) {
					checkNodeWithoutChild.add(treeNode);
				}
			} else {
				noParentTreeNode.add(treeNode);
			}
			// Up to 20 members below level 3 become candidates for expansion, taken in list order.
			if (olapServerDimMemberMetaInfo.getLevel() < 3 && needExpandId.size() < 20) {
				needExpandId.add(treeNode.getId());
			}
		}
		// show estimates the number of visible rows: it starts at the candidate count and grows by
		// the children of each expanded node, and expansion stops once it reaches 20. For example,
		// with 5 candidates having 10, 8 and 4 children, the first two expand (5→15→23) and the
		// third is skipped.
		int show = needExpandId.size();
		for (String nodeId : needExpandId) {
			TreeNode treeNode = treeRoot.getTreeNode(nodeId);
			List<TreeNode> children = treeNode.getChildren();
			if (CollectionUtils.isEmpty(children)) {
				continue;
			}
			if (show >= 20) {
				break;
			}
			tree.expand(nodeId);
			show = show + children.size();
		}
		if (!checkNodeWithoutChild.isEmpty()) {
			tree.checkNodesWithoutChild(checkNodeWithoutChild);
		}
		// The list is cleared so the second pass checks only nodes from the unmatched group, not
		// those already checked.
		checkNodeWithoutChild.clear();
		if (!CollectionUtils.isEmpty(noParentTreeNode)) {
			// 把没有找到上级的节点放到 未找到上级的成员 下面。
			TreeNode wzdTreeNode = new TreeNode(rootId, "wzd", "未找到上级的成员");
			treeRoot.addChild(wzdTreeNode);
			for (TreeNode treeNode : noParentTreeNode) {
				boolean find = this.setChildNode(wzdTreeNode, treeNode);
				if (!find) {
					treeNode.setParentid("wzd");
					wzdTreeNode.addChild(treeNode);
				}
				if (initMemberIds.contains(treeNode.getId())) {
					checkNodeWithoutChild.add(treeNode);
				}
			}
			if (!checkNodeWithoutChild.isEmpty()) {
				tree.checkNodesWithoutChild(checkNodeWithoutChild);
			}
		}
		// Search, highlighting and clearColor later deserialize this JSON copy; they do not read
		// the tree control back.
		pageCache.put(TREEROOT, SerializationUtils.toJsonString(treeRoot));
		// Flat mode hides the synthetic root, so the members appear as a plain list.
		tree.setRootVisible(this.displayByLevel);
	}

	/**
	 * Searches depth-first from treeRoot for the node whose id equals the new node's parent id,
	 * attaches the new node at the first match and reports whether a match was found. Each insert
	 * may walk the whole tree built so far.
	 */
	protected boolean setChildNode(TreeNode treeRoot, TreeNode treeNode) {
		String parentId = treeNode.getParentid();
		String nodeId = treeRoot.getId();
		if (parentId.equals(nodeId)) {
			treeRoot.addChild(treeNode);
			return true;
		} else {
			List<TreeNode> children = treeRoot.getChildren();
			if (children == null) {
				return false;
			}
			for (TreeNode childrenNode : children) {
				boolean attached = this.setChildNode(childrenNode, treeNode);
				if (attached) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The node id is the member id as text, and the label is the number and name separated by a
	 * space, which is also what search matches against.
	 */
	protected TreeNode getTreeNode(OlapServerDimMemberMetaInfo ol) {
		TreeNode memberTree = new TreeNode();
		// Flat mode gives every member parent "0"; hierarchical mode calls toString on the
		// member's parent, so that parent must be set.
		memberTree.setParentid(this.displayByLevel ? ol.getParent().toString() : "0");
		memberTree.setId(ol.getId().toString());
		memberTree.setText(ol.getNumber() + " " + ol.getName());
		return memberTree;
	}

	/**
	 * Dispatches the dialog's buttons; setCurrentTabPage runs first because every branch uses
	 * entryentity and the other field keys.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		this.setCurrentTabPage();
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		IDataModel model = this.getModel();
		DynamicObjectCollection doc = model.getEntryEntity(entryentity);
		IPageCache pageCache = getPageCache();
		switch (key) {
		// There is no break here: addoneb falls through into the addallb branch, which tells the
		// two apart by key.
		case "addoneb": {
		}
		case "addallb": {
			String mlist = pageCache.get(MEMBERLIST);
			pageCache.put("key", key);
			TreeView tree = this.getControl("membertreeap");
			List<String> ids = tree.getTreeState().getSelectedNodeId();
			// A missing member list means no tree was built; addoneb also needs at least one
			// selected node, while addallb adds every cached member.
			if (mlist == null || (ids.size() == 0 && key.equals("addoneb"))) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择需要操作的成员。", "MultipleMemberF7BasePlugin_7", "data-fsa-formplugin"));
				return;
			} else {
				this.moveMember(mlist, key, model, doc);
			}
			break;
		}
		case "deloneb": {
			EntryGrid eg = this.getControl(entryentity);
			int[] selectRows = eg.getSelectRows();
			if (selectRows.length == 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MultipleMemberF7BasePlugin_6", "data-fsa-formplugin"));
				return;
			}
			model.deleteEntryRows(entryentity, selectRows);
			break;
		}
		case "delallb": {
			model.deleteEntryData(entryentity);
			break;
		}
		case "btnok": {
			// With no rows, OK does nothing and the dialog stays open.
			if (doc.size() == 0) {
				return;
			}
			this.btnokFunction(doc);
			break;
		}
		// Up and down move the highlight through the hits of the last search; ROWLIST holds the
		// hits in tree order and FOCUS holds the current index.
		case "imageup":
		case "imagedown": {
			String serial = pageCache.get(ROWLIST);
			if (StringUtils.isEmpty(serial)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_5", "data-fsa-formplugin"));
				return;
			}
			TreeNode[] list = SerializationUtils.fromJsonString(serial, TreeNode[].class);
			if (list == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_5", "data-fsa-formplugin"));
				return;
			}
			serial = pageCache.get(FOCUS);
			// searchMember writes FOCUS together with ROWLIST, so a cached hit list comes with an
			// index.
			int oldfocus = SerializationUtils.fromJsonString(serial, Integer.class);
			TreeNode oldnode = list[oldfocus];
			int newfocus;
			// Bounds are checked before moving: with three hits, moving down from index 2 or up
			// from index 0 only shows a tip.
			if ("imageup".equals(key)) {
				if (0 == oldfocus) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "MultipleMemberF7BasePlugin_3", "data-fsa-formplugin"));
					return;
				}
				newfocus = oldfocus - 1;
			} else {
				if (list.length - 1 == oldfocus) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "MultipleMemberF7BasePlugin_4", "data-fsa-formplugin"));
					return;
				}
				newfocus = oldfocus + 1;
			}
			TreeNode newNode = list[newfocus];
			pageCache.put(FOCUS, SerializationUtils.toJsonString(newfocus));
			TreeView mTree = this.getControl(MEMBERF7VIEW_TREEID);
			newNode.setColor(COLOR);
			oldnode.setColor("");
			// Checked ids are read before updateNodes and applied again afterwards, looked up in
			// the cached model.
			List<String> ids = mTree.getTreeState().getCheckedNodeIds();
			mTree.updateNodes(Lists.newArrayList(oldnode, newNode));
			List<TreeNode> nodes = new ArrayList<>(10);
			TreeNode root = SerializationUtils.fromJsonString(pageCache.get(TREEROOT), TreeNode.class);
			List<TreeNode> childPathNodes = root.getChildPathNodes(newNode.getId());
			// Each collapsed ancestor on the path to the new hit is expanded and marked opened in
			// the cached copy. That copy is saved below, so the next step sees those nodes as
			// open.
			childPathNodes.forEach(node -> {
				List<TreeNode> children = node.getChildren();
				if (children != null && children.size() > 0 && !node.isExpend()) {
					node.setIsOpened(true);
					mTree.expand(node.getId());
				}
			});
			for (String checkedId : ids) {
				TreeNode node = root.getTreeNode(checkedId, Integer.MAX_VALUE);
				nodes.add(node);
			}
			mTree.focusNode(newNode);
			mTree.checkNodesWithoutChild(nodes);
			pageCache.put(TREEROOT, SerializationUtils.toJsonString(root));
			break;
		}
		}
	}

	/**
	 * Turns grid rows into members. getTreeNodes resolves each row's range code against the cached
	 * member list, and the results are united into one set, which goes to the parent form before
	 * the dialog closes.
	 */
	private <T extends OlapServerDimMemberMetaInfo> void btnokFunction(DynamicObjectCollection docs) {
		Set<OlapServerDimMemberMetaInfo> returnSet = new HashSet<>(10);

		String mlist = this.getPageCache().get(MEMBERLIST);
		List<T> oldmemberlist = SerializationUtils.fromJsonStringToList(mlist, this.getClassT());
		// index counts the rows that produced members; pruning stops once that count reaches the
		// number of rows, which, when no row comes back empty, is at the last row.
		int index = 1;
		for (DynamicObject doc : docs) {
			List<T> getlist = getTreeNodes(doc, oldmemberlist);
			if (getlist == null || getlist.isEmpty()) {
				continue;
			}
			returnSet.addAll(getlist);
			// When a row matched more than about a third of the remaining candidates, those
			// members are removed from the list to shorten later scans; they are already in the
			// result, so the union is unchanged. For example, 90 candidates and 40 matches give
			// 90/40 = 2 < 3, so the list is pruned, while 10 matches give 9 and it is not.
			if (index++ < docs.size() && oldmemberlist.size() / getlist.size() < 3) {
				oldmemberlist = this.removeCollected(returnSet, oldmemberlist);
			}
		}
		IFormView view = this.getView();
		FormShowParameter fsp = view.getFormShowParameter();
		// The value is unboxed directly, so the parameter must be present; each openF7 overload
		// sets it.
		boolean loadAll = (Boolean) fsp.getCustomParam(IS_OUTPUT_COMPLETE_MEMBER);

		String columnFilterName = (String) fsp.getCustomParam(KEY_COLUMNFILTERNAME);
		Collection<?> filterParamCollection = (Collection<?>) fsp.getCustomParam(KEY_FILTERPARAMCOLLECTION);
		// In complete-member mode the picked set is replaced by the members found from their long
		// numbers plus the ancestors below the shared prefix; this relies on MEMBERLIST in this
		// dialog's cache.
		if (loadAll) {
			returnSet = loadCompeteMember(this,
					returnSet.stream().map(OlapServerDimMemberMetaInfo::getLongNumber)
							.collect(Collectors.toList()),
					columnFilterName, filterParamCollection);
		}
		// The parent's close callback receives the set under the name that was given to openF7.
		view.returnDataToParent(returnSet);
		view.close();
	}

	/**
	 * Adds longNumber, then each ancestor obtained by cutting at the last '!', for as long as the
	 * prefix still starts with longNumberStart. The ancestor equal to longNumberStart without its
	 * trailing '!' is left to the caller. For example, start "A!B!" with "A!B!C!D" adds "A!B!C!D"
	 * and "A!B!C" and stops at "A!B".
	 */
	private static void collectNoSelect(String longNumberStart, String longNumber, Set<String> set) {
		set.add(longNumber);
		if (longNumber.equals(longNumberStart)) {
			return;
		}
		while (longNumber.startsWith(longNumberStart)) {
			// 循环加上该节点的上级节点
			int index = longNumber.lastIndexOf('!');
			if (index == -1) {
				break;
			}
			longNumber = longNumber.substring(0, index);
			if ((longNumber + "!").equals(longNumberStart)) {
				continue;
			}
			set.add(longNumber);
		}
	}

	/**
	 * Walks segment positions upward from index and returns one past the first position where the
	 * long numbers disagree, or where some long number has no segment after that position. For
	 * example, "A!B!C!X" and "A!B!D!Y" agree at 0 and 1 and differ at 2, which gives 3; "A!B!C"
	 * and "A!B!D" also give 3, because position 2 is their last segment.
	 */
	private static int compareNumberEqual(List<String> longNumberList, int index) {
		String lastNumber = null;
		if (longNumberList.size() <= 1) {
			throw new KDBizException("longNumberList size must be greater than 1");
		}
		for (String longNumber : longNumberList) {
			String[] split = longNumber.split("!");
			if (split.length > index + 1) {
				String number = split[index];
				if (lastNumber == null) {
					lastNumber = number;
				}
				if (!number.equals(lastNumber)) {
					return index + 1;
				}
			} else {
				return index + 1;
			}
		}
		// The recursion ends because the positions eventually run past the last segment of the
		// shortest long number.
		return compareNumberEqual(longNumberList, index + 1);
	}

	/**
	 * Resolves the class name stored under DIMENTITYTYPE; a failure is rethrown as a business
	 * exception that carries the message.
	 */
	private Class<?> getClassT() {
		try {
			return Class.forName(this.getPageCache().get(DIMENTITYTYPE));
		} catch (ClassNotFoundException e) {
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
	}

	/**
	 * Members are compared by id, so members from a different deserialization still match.
	 */
	private <T extends OlapServerDimMemberMetaInfo> List<T> removeCollected(Set<OlapServerDimMemberMetaInfo> returnSet,
			List<T> oldmemberlist) {
		Set<Long> collect = returnSet.stream().map(OlapServerBaseMetaInfo::getId).collect(Collectors.toSet());
		return oldmemberlist.stream().filter(p -> !collect.contains(p.getId())).collect(Collectors.toList());
	}

	/**
	 * Maps one grid row to members of oldmemberlist according to the row's range code; ids are
	 * compared as text, and descendants are found by long-number prefix.
	 */
	private <T extends OlapServerDimMemberMetaInfo> List<T> getTreeNodes(DynamicObject doc, List<T> oldmemberlist) {
		String filltype = doc.getString(filltypevalue);
		String lnum = doc.getString(longnumber);
		String id = doc.getString(mid);
		String parentid = doc.getString(pid);
		switch (filltype) {
		// 10: the row's member alone.
		case "10": {
			return oldmemberlist.stream().filter(p -> p.getId().toString().equals(id)).collect(Collectors.toList());
		}
		// 20: the direct children of the row's member, without the member itself.
		case "20": {
			return oldmemberlist.stream().filter(p -> p.getParent().toString().equals(id)).collect(Collectors.toList());
		}
		// 30: the member and its direct children.
		case "30": {
			return oldmemberlist.stream().filter(p -> p.getParent().toString().equals(id) || p.getId().toString().equals(id))
					.collect(Collectors.toList());
		}
		case "50": {
			// Members at or below the row's long number (matched up to a '!'), excluding the member itself; "60" includes it.
			return oldmemberlist.stream().filter(p -> (p.getLongNumber() + "!").startsWith(lnum + "!"))
					.filter(p -> !p.getId().toString().equals(id)).collect(Collectors.toList());
		}
		// Uses the same prefix test as 50 but keeps the member. For example, for "A!B" the member
		// "A!B!C" matches, while "A!BC" does not, because "A!BC!" does not start with "A!B!".
		case "60": {
			return oldmemberlist.stream().filter(p -> (p.getLongNumber() + "!").startsWith(lnum + "!")).collect(Collectors.toList());
		}
		// 70: siblings, meaning members that share the row's parent id, without the member itself.
		case "70": {
			return oldmemberlist.stream().filter(p -> p.getParent().toString().equals(parentid))
					.filter(p -> !p.getId().toString().equals(id)).collect(Collectors.toList());
		}
		// 80: the siblings including the member.
		case "80": {
			return oldmemberlist.stream().filter(p -> p.getParent().toString().equals(parentid))
					.collect(Collectors.toList());
		}
		// 90: leaf members at or below the row's member.
		case "90": {
			return oldmemberlist.stream()
					.filter(p -> (p.getLongNumber() + "!").startsWith(lnum + "!"))
					.filter(OlapServerDimMemberMetaInfo::isLeaf)
					.collect(Collectors.toList());
		}
		// 110: non-leaf members at or below it, including the member itself when it has children.
		case "110": {
			return oldmemberlist.stream()
					.filter(p -> (p.getLongNumber() + "!").startsWith(lnum + "!"))
					.filter(p -> !p.isLeaf())
					.collect(Collectors.toList());
		}
		// Any other code yields nothing, so OK skips the row.
		default: {
			return Collections.emptyList();
		}
		}
	}

	/**
	 * Resets visibility before each load: the dimension combo is locked, the second tab, the move
	 * buttons and cslscheme are hidden, and the first tab gets the localized label for selected
	 * members.
	 */
	protected void setDefaultState() {
		IFormView view = this.getView();
		view.setEnable(Boolean.FALSE, new String[]{"dimensioncombo"});
		view.setVisible(Boolean.FALSE, new String[]{"tabpageap2", "moveup", "movedowm", "cslscheme"});
		TabPage tp = getControl("tabpageap1");
		tp.setText(new LocaleString(ResManager.loadKDString("已选", "MultipleMemberF7BasePlugin_0", "data-fsa-formplugin")));
	}

	/**
	 * Points the field keys at the first tab's grid; each entry point that touches the grid calls
	 * this first.
	 */
	protected void setCurrentTabPage() {
		entryentity = "entryentity1";
		mnum = "mnum1";
		mname = "mname1";
		mid = "mid1";
		filltypevalue = "filltypevalue1";
		pid = "pid1";
		longnumber = "longnumber1";
	}

	/**
	 * Adds the chosen members to the grid with the range code currently picked in the combo.
	 */
	protected void moveMember(String mlist, String key, IDataModel model, DynamicObjectCollection doc) {
		List<OlapServerDimMemberMetaInfo> selectmemberlist;
		String filltypenum = (String) this.getModel().getValue(MEMRANGDECOMBO);
		if (key.equals("addoneb")) {
			selectmemberlist = this.getSelectMembers(mlist, "addoneb");
		} else {
			selectmemberlist = this.getSelectMembers(mlist, "addallb");
		}
		if (selectmemberlist.size() == 0) {
			return;
		}
		this.move2right(selectmemberlist, doc, model, filltypenum);
	}

	/**
	 * Skips members whose id already has a row, then creates rows for the rest in one batch and
	 * fills in id, number, name, parent id, long number and range code. For example, rows for ids
	 * 1 and 2 and a selection of 2, 3 and 4 add rows for 3 and 4 only, and all new rows share one
	 * range code.
	 */
	protected void move2right(List<OlapServerDimMemberMetaInfo> oldmemberlist, DynamicObjectCollection hasSelectdoc,
							  IDataModel model, String filltypenum) {
		List<OlapServerDimMemberMetaInfo> newmemberlist = new ArrayList<>();
		Set<String> idContains = new HashSet<>(hasSelectdoc.size());
		for (DynamicObject dynamicObject : hasSelectdoc) {
			idContains.add(dynamicObject.getString(mid));
		}
		for (OlapServerDimMemberMetaInfo member : oldmemberlist) {
			if (!idContains.contains(member.getId().toString())) {
				newmemberlist.add(member);
			}
		}
		if (newmemberlist.size() < 1) {
			return;
		}
		int index = 0;
		int[] rows = model.batchCreateNewEntryRow(entryentity, newmemberlist.size());
		for (OlapServerDimMemberMetaInfo mem : newmemberlist) {
			model.setValue(mid, mem.getId().toString(), rows[index]);
			model.setValue(mnum, mem.getNumber(), rows[index]);
			model.setValue(mname, mem.getName(), rows[index]);
			model.setValue(pid, mem.getParent().toString(), rows[index]);
			model.setValue(longnumber, mem.getLongNumber(), rows[index]);
			model.setValue(filltypevalue, filltypenum, rows[index++]);
		}
	}

	/**
	 * Returns the cached members: all of them for addallb, or, for addoneb, those whose id is
	 * among the tree's selected nodes, kept in member-list order.
	 */
	protected <T extends OlapServerDimMemberMetaInfo> List<T> getSelectMembers(String mlist, String key) {
		List<T> oldmemberlist = SerializationUtils.fromJsonStringToList(mlist, this.getClassT());
		List<T> selectmemberlist = new ArrayList<>();
		if ("addoneb".equals(key)) {
			TreeView tree = this.getControl("membertreeap");
			List<String> ids = tree.getTreeState().getSelectedNodeId();
			Set<String> idset = new HashSet<>(ids);
			for (T map : oldmemberlist) {
				// idset starts out holding the selected ids, so add returning false marks a member
				// that is selected.
				if (!idset.add(map.getId().toString())) {
					selectmemberlist.add(map);
				}
			}
		} else {
			selectmemberlist = oldmemberlist;
		}
		return selectmemberlist;
	}

	protected void addListeners() {
		TreeView tree = this.getControl("membertreeap");
		// Any change to a checkbox removes the search highlight.
		tree.addTreeNodeCheckListener(evt -> this.clearColor());
		this.addClickListeners("addoneb", "addallb", "deloneb", "delallb", "btnok", "imageup", "imagedown");
		Search se = this.getControl("searchap");
		se.addEnterListener(event -> {
			// Empty input only shows a tip; otherwise the text is lower-cased and trimmed before
			// the search.
			if (event.getText() == null || "".equals(event.getText())) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "MultipleMemberF7BasePlugin_1", "data-fsa-formplugin"));
				return;
			}
			String text = event.getText().toLowerCase().trim();
			this.searchMember(text);
		});
	}

	/**
	 * Finds every node whose label contains the text, expands the path to the first hit,
	 * highlights it, and stores the hits and the focus index for the up and down buttons.
	 */
	private void searchMember(String text) {
		// clearColor removes the previous highlight and returns the cached tree model that the
		// search runs over.
		TreeNode root = this.clearColor();
		TreeView mTree = this.getControl(MEMBERF7VIEW_TREEID);
		List<TreeNode> treeNodes = new ArrayList<>();
		this.getTreeNodeListByText(root, treeNodes, text);
		if (treeNodes.size() > 0) {
			// Only the path to the first hit is expanded; later hits are expanded when the up and
			// down buttons reach them.
			Set<TreeNode> alltreeNodes = new HashSet<>(root.getChildPathNodes(treeNodes.get(0).getId()));
			for (TreeNode treeNode : alltreeNodes) {
				List<TreeNode> children = treeNode.getChildren();
				if (children != null && children.size() > 0) {
					treeNode.setIsOpened(true);
					mTree.expand(treeNode.getId());
				}
			}
			this.getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
			TreeNode firstHit = treeNodes.get(0);
			this.getPageCache().put(FOCUS, SerializationUtils.toJsonString(0));
			firstHit.setColor(COLOR);
			mTree.updateNodes(Lists.newArrayList(firstHit));
			mTree.focusNode(firstHit);
			this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
		} else {
			// The previous hit list and focus stay in the cache, and their highlight has already
			// been cleared.
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_2", "data-fsa-formplugin"));
		}
		// Checked nodes are applied again from the cached model after the update, as in the
		// up/down branch.
		List<String> ids = mTree.getTreeState().getCheckedNodeIds();
		if (ids.size() > 0) {
			List<TreeNode> nodes = new ArrayList<>(ids.size());
			for (String checkedId : ids) {
				TreeNode node = root.getTreeNode(checkedId, Integer.MAX_VALUE);
				nodes.add(node);
			}
			mTree.checkNodesWithoutChild(nodes);
		}
	}

	/**
	 * Un-highlights the node at the cached focus index and returns the cached tree model; before
	 * any search there is no focus, so only the model is returned.
	 */
	private TreeNode clearColor() {
		String serial = getPageCache().get(FOCUS);
		TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOT), TreeNode.class);
		if (StringUtils.isEmpty(serial)) {
			return root;
		}
		int oldfocus = SerializationUtils.fromJsonString(serial, Integer.class);
		TreeNode[] list = SerializationUtils.fromJsonString(this.getPageCache().get(ROWLIST), TreeNode[].class);
		TreeNode oldnode = list[oldfocus];
		TreeView mTree = this.getControl(MEMBERF7VIEW_TREEID);
		oldnode.setColor("");
		List<String> ids = mTree.getTreeState().getCheckedNodeIds();
		mTree.updateNodes(Lists.newArrayList(oldnode));
		List<TreeNode> nodes = new ArrayList<>(10);
		for (String checkedId : ids) {
			TreeNode node = root.getTreeNode(checkedId, Integer.MAX_VALUE);
			nodes.add(node);
		}
		mTree.checkNodesWithoutChild(nodes);
		return root;
	}

	/**
	 * 根据编码或名称获取匹配的节点(支持多个)
	 */
	private void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
		// Walks the tree in pre-order from the given node, so hits come in tree order, and the
		// synthetic root and the unmatched-members group can match too.
		if (node.getText().toLowerCase().contains(text.toLowerCase())) {
			treeNodes.add(node);
		}
		if (!(node.getChildren() == null)) {
			for (TreeNode child : node.getChildren()) {
				this.getTreeNodeListByText(child, treeNodes, text);
			}
		}
	}

	/**
	 * 打开F7弹框（默认不输出完整成员：即成员只展示对应的维度成员）
	 *
	 * @param that            必传该值，弹框父页面
	 * @param title           弹框的标题（一般为你选中的维度名称），可不传
	 * @param moduleId        当前模块id
	 * @param dimNumber       被选维度number
	 * @param organizationViewId   组织口径ID，仅组织维度传值，其他维度可传null
	 * @param closeCallBackName 弹框返回事件标识名称
	 * @param displayByLevel  展示模式
	 * @param columnFilterName        字段名称
	 * @param filterParamCollection 过滤条件成员摘要
	 */
	public static void openF7(AbstractFormPlugin that, String title, Long moduleId, String dimNumber,
							  Long organizationViewId, String closeCallBackName,
							  Boolean displayByLevel, String columnFilterName,
							  Collection<?> filterParamCollection) {
		// Both short overloads pass false for complete members.
		openF7(that, title, moduleId, dimNumber, organizationViewId, closeCallBackName, false,
				displayByLevel, columnFilterName, filterParamCollection, null);
	}

	/**
	 * 打开F7弹框（默认不输出完整成员：即成员只展示对应的维度成员）
	 *
	 * @param that            必传该值，弹框父页面
	 * @param title           弹框的标题（一般为你选中的维度名称），可不传
	 * @param moduleId        当前模块id
	 * @param dimNumber       被选维度number
	 * @param organizationViewId   组织口径ID，仅组织维度传值，其他维度可传null
	 * @param closeCallBackName 弹框返回事件标识名称
	 * @param displayByLevel  展示模式
	 * @param columnFilterName        字段名称
	 * @param filterParamCollection 过滤条件成员摘要
	 * @param initIds         默认选中的成员id
	 */
	public static void openF7(AbstractFormPlugin that, String title, Long moduleId, String dimNumber,
							  Long organizationViewId, String closeCallBackName,
							  Boolean displayByLevel, String columnFilterName,
							  Collection<?> filterParamCollection,
							  Set<Long> initIds) {
		openF7(that, title, moduleId, dimNumber, organizationViewId, closeCallBackName, false,
				displayByLevel, columnFilterName, filterParamCollection, initIds);
	}

	/**
	 * Caches the dimension metadata as JSON in the caller's page cache, under a key built from
	 * module id and dimension number, so repeated openings load it only once.
	 */
	private static OlapServerDimemsionMetaInfo getOlapServerDimemsionMetaInfo(AbstractFormPlugin that, Long moduleId,
			String dimNumber) {
		String olapServerDimemsionMetaInfoCache = "olapServerDimemsionMetaInfo_" + moduleId + dimNumber;
		String olapServerDimemsionMetaInfoString = that.getView().getPageCache().get(olapServerDimemsionMetaInfoCache);
		OlapServerDimemsionMetaInfo dimMeta;
		if (olapServerDimemsionMetaInfoString == null) {
			dimMeta = FSABcmDataProvider.loadModuleDimensionMeta(moduleId, dimNumber);
			that.getView().getPageCache().put(olapServerDimemsionMetaInfoCache,
					SerializationUtils.toJsonString(dimMeta));
		} else {
			dimMeta = SerializationUtils.fromJsonString(olapServerDimemsionMetaInfoString,
					OlapServerDimemsionMetaInfo.class);
		}
		return dimMeta;
	}

	/**
	 * 打开F7
	 *
	 * @param that            必传该值，弹框父页面
	 * @param title           弹框的标题（一般为你选中的维度名称），可不传
	 * @param moduleId        当前模块id
	 * @param dimNumber       被选维度number
	 * @param organizationViewId   组织口径ID，仅组织维度传值，其他维度可传null
	 * @param closeCallBackName 弹框返回事件标识名称
	 * @param isOutputCompleteMember  是否输出完整成员
	 * @param displayByLevel  展示模式
	 * @param columnFilterName        字段名称
	 * @param filterParamCollection 过滤条件成员摘要
	 * @param initIds         默认选中的成员id
	 */
	public static void openF7(AbstractFormPlugin that, String title, Long moduleId, String dimNumber,
			Long organizationViewId, String closeCallBackName, Boolean isOutputCompleteMember,
			Boolean displayByLevel, String columnFilterName, Collection<?> filterParamCollection,
			Set<Long> initIds) {
		OlapServerDimemsionMetaInfo olapServerDimemsionMetaInfo = getOlapServerDimemsionMetaInfo(that, moduleId, dimNumber);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("fsa_mulmemberf7base");
		formShowParameter.setCustomParam(ENTITY, olapServerDimemsionMetaInfo.getDimEntityName());
		formShowParameter.setCustomParam(DIMENSION_ID, olapServerDimemsionMetaInfo.getId());
		formShowParameter.setCustomParam(DIMENSION_NUMBER, olapServerDimemsionMetaInfo.getNumber());
		formShowParameter.setCustomParam(DIMENSION_NAME, olapServerDimemsionMetaInfo.getName());
		formShowParameter.setCustomParam(MODULE_ID, moduleId);
		formShowParameter.setCustomParam(ORGANIZATION_VIEW_ID, organizationViewId);
		formShowParameter.setCustomParam(IS_OUTPUT_COMPLETE_MEMBER, isOutputCompleteMember);
		formShowParameter.setCustomParam(KEY_DISPLAYBYLEVEL, displayByLevel);
		formShowParameter.setCustomParam(KEY_COLUMNFILTERNAME, columnFilterName);
		formShowParameter.setCustomParam(KEY_FILTERPARAMCOLLECTION, filterParamCollection);
		// Initial ids become strings to match the text ids of tree nodes; a null argument is
		// passed on as an empty set, which initTree relies on.
		Set<String> initIdstrs = initIds == null ? Collections.emptySet()
				: initIds.stream().map(Object::toString).collect(Collectors.toSet());
		formShowParameter.setCustomParam(INIT_MEMBER_IDS, initIdstrs);
		if (title != null) {
			formShowParameter.setCaption(
					String.format(ResManager.loadKDString("成员选择 - %s", "FSAGdtQuerySettingFormPlugin_2", "data-fsa-formplugin"), title));
		}
		// The dialog is modal, and the close callback targets the calling plug-in under
		// closeCallBackName.
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(that, closeCallBackName);
		formShowParameter.setCloseCallBack(closeCallBack);
		that.getView().showForm(formShowParameter);
	}

	/**
	 * Used from inside the dialog, where MEMBERLIST is cached, so module, dimension and view may
	 * be null.
	 */
	private static <T extends OlapServerDimMemberMetaInfo> Set<T> loadCompeteMember(AbstractFormPlugin that,
			Collection<String> longNumberCollection, String filterColumnName, Collection<?> filterParamCollection) {
		return loadCompeteMember(that, longNumberCollection, null, null, null, filterColumnName,
				filterParamCollection);
	}

	/**
	 * 成员反填
	 * @param that  必传
	 * @param longNumberCollection 需要查询的完整成员
	 * @param moduleId 模型id
	 * @param dimNumber 维度编码
	 * @param viewId viewid
	 * @param filterColumnName 字段
	 * @param filterParamCollection 过滤条件成员摘要
	 */
	public static <T extends OlapServerDimMemberMetaInfo> Set<T> loadCompeteMember(AbstractFormPlugin that, Collection<String> longNumberCollection,
			Long moduleId, String dimNumber, Long viewId, String filterColumnName, Collection<?> filterParamCollection) {
		// Returns the members whose long numbers were given, plus their ancestors below the level
		// that all of them share. Members come from this view's MEMBERLIST, or else from a cache
		// entry keyed by dimension, scheme and filter; on a miss they are loaded and then cached.
		Class<OlapServerDimMemberMetaInfo> clazz = OlapServerDimMemberMetaInfo.class;
		if (longNumberCollection == null || longNumberCollection.size() == 0) {
			return new HashSet<>();
		}
		// When the view holds MEMBERLIST, that list is used whatever module, dimension or view is
		// passed.
		String allMemberCache = that.getView().getPageCache().get(MEMBERLIST);
		List<T> memberListCache;
		if (allMemberCache != null) {
			memberListCache = SerializationUtils.fromJsonStringToList(allMemberCache, clazz);
		} else {
			OlapServerDimemsionMetaInfo olapServerDimemsionMetaInfo = getOlapServerDimemsionMetaInfo(that, moduleId, dimNumber);
			// Members depend on the scheme and the filter as well, so both are part of the key.
			String memberCacheKey = "GET_MEMBER_CACHE_" + olapServerDimemsionMetaInfo.getId() + "_" + viewId + "_"
					+ filterColumnName + "_" + filterParamCollection;
			allMemberCache = that.getView().getPageCache().get(memberCacheKey);
			if (allMemberCache != null) {
				memberListCache = SerializationUtils.fromJsonStringToList(allMemberCache, clazz);
			} else {
				Map<String, OlapServerDimMemberMetaInfo> treeValue = loadDimensionMembers(
						moduleId, viewId, olapServerDimemsionMetaInfo.getDimEntityName(),
						olapServerDimemsionMetaInfo.getId(), filterColumnName, filterParamCollection);
				memberListCache = treeValue.values().stream().map(t -> (T) t).collect(Collectors.toList());
				String cacheStr = SerializationUtils.toJsonString(memberListCache);
				that.getView().getPageCache().put(memberCacheKey, cacheStr);
			}
		}

		List<String> longNumberList = new ArrayList<>(longNumberCollection);
		// A single long number means an exact match only, which also keeps compareNumberEqual from
		// reaching its size check.
		if (longNumberCollection.size() <= 1) {
			return memberListCache.stream().filter(p -> longNumberCollection.contains(p.getLongNumber()))
					.collect(Collectors.toSet());
		}
		// finishIndex is the first segment position where the long numbers diverge or end.
		int index = compareNumberEqual(longNumberList, 0);
		int finishIndex = index - 1;
		List<String> longNumberStartList = longNumberList.stream().map(p -> {
			String[] split = p.split("!");
			if (split.length <= finishIndex + 1) {
				return p;
			}
			// Each long number is cut just after its segment at finishIndex, so "A!B!C!X" with
			// finishIndex 2 gives "A!B!C!". A long number that ends at or before that position is
			// kept whole. At finishIndex 0 the prefix is empty, so every ancestor is collected.
			String noSameNumber = finishIndex == 0 ? "" : "!" + split[finishIndex] + "!";
			return p.substring(0, p.indexOf(noSameNumber)) + noSameNumber;
		}).collect(Collectors.toList());
		Set<String> longNumberSet = new HashSet<>(16);
		for (int i = 0; i < longNumberList.size(); i++) {
			String longNumber = longNumberList.get(i);
			String longNumberStart = longNumberStartList.get(i);
			// Collects each long number together with its ancestors below its own prefix.
			collectNoSelect(longNumberStart, longNumber, longNumberSet);
		}
		// The prefixes themselves, with the trailing '!' removed, are added too. For "A!B!C!X" and
		// "A!B!D!Y" the result covers both members plus "A!B!C" and "A!B!D", but not the shared
		// "A!B" or "A".
		longNumberSet.addAll(longNumberStartList.stream()
				.map(p -> p.endsWith("!") ? p.substring(0, p.length() - 1) : p).collect(Collectors.toSet()));
		return memberListCache.stream()
				.filter(p -> longNumberSet.contains(p.getLongNumber())).collect(Collectors.toSet());
	}

	/**
	 * Restricts the cslscheme F7 list to records whose model equals this dialog's module id.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		ListShowParameter showParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		ListFilterParameter filterParam = showParam.getListFilterParameter();
		filterParam.getQFilters().add(new QFilter("model", "=", getView().getFormShowParameter().getCustomParam(MODULE_ID)));
	}
}
