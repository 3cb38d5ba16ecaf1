/*
 * Shows a tree of PushSetBean nodes as a flat list of rows, each with a push checkbox, plus a
 * "select all" toggle and an expand/collapse icon on non-leaf rows. The constructor walks the tree
 * depth-first into allsCache, which holds every node, and into alls, which holds the rows on
 * screen. filterNode and setExpandLevel rebuild alls from allsCache, and getCount, getItem,
 * getView and both click listeners read only alls, so every position means an index into alls.
 * Clicks change the pushed and checkAllChilds flags, push them up to ancestors and down to
 * descendants, and keep unPushsId in step for leaf flow IDs; after changing flags the handlers
 * call notifyDataSetChanged so rows redraw from node state.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.PushSetBean;
import com.calvivik.view.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 树形结构的数据适配器
 */
public class PushAdaper extends BaseAdapter {

    /**
     * Every node in depth-first order, each parent before its children; filled once by addNode and
     * never filtered, so selection queries see nodes hidden by collapsing too.
     */
    private List<PushSetBean> allsCache = new ArrayList<PushSetBean>();//用于将解析的所有数据放在缓存中
	/**
	 * Rows currently shown, always in the same relative order as allsCache; cleared and refilled
	 * by filterNode and setExpandLevel.
	 */
	private List<PushSetBean> alls = new ArrayList<PushSetBean>();//用于当选中后孩子节点需要显示的结构
    private boolean hasCheckBox = true;
    private Activity mActivity;
    /**
     * -1 means no icon was set; getView then leaves the expand button's image as it was.
     */
    private int expandedIcon = -1;
    private int collapsedIcon = -1;
    private ViewGroup rootView;
    private TextView selectedButton;
    private LayoutInflater inflater;
    private ImageLoader mImageLoader;
    private boolean mBusy = false;
    private final int AnimationDuration = 500;
    private final int firstAnimationDuration = 300;

    /**
     * 所有未推送的内容ID
     */
    private List<String> unPushsId = new ArrayList<String>();
    /**
     * The inflater and image loader are created before addNode runs; afterwards alls and allsCache
     * hold the same nodes, so every node is shown until filterNode or setExpandLevel is called.
     */
    public PushAdaper(Activity activity, PushSetBean rootNode)  {

		super();
        this.mActivity = activity;
        this.mImageLoader = new ImageLoader(activity);
        this.rootView = ((ViewGroup) activity.getWindow().getDecorView());
        this.selectedButton = (TextView) activity.findViewById(R.id.selected_text);
        inflater = (LayoutInflater) this.mActivity.getSystemService(this.mActivity.LAYOUT_INFLATER_SERVICE);
        addNode(rootNode);// 初始化树的结构 


	}

	/**
	 * 用于将PushSetBean所有的信息添加的javapojo对象中加以排序，同时将所有的结点放置到集合中
	 * @param node
	 */
	private void addNode(PushSetBean node) {
		// An exception stops the walk but keeps the nodes already added to both lists.
		try{
        if (node != null) {
            if  (alls != null) alls.add(node);
            if (allsCache != null) allsCache.add(node);
            // 如果不是叶子，说明有孩子，则取出该孩子并将它的孩子也节点一起加入进去
            if (!node.isLeaf()) {
                // Worked case: children pushed as true, false, true give false after the second
                // child; the loop still recurses into every child, so the whole subtree is added.
                boolean isCheckAllChilds = true;
                for (int i = 0; i < node.getChildren().size(); i++) {
                    PushSetBean child = node.getChildren().get(i);
                        if (isCheckAllChilds && !child.isPushed())
                            isCheckAllChilds = false;
                    addNode(child);
                }
                node.setCheckAllChilds(isCheckAllChilds);//设置所有的孩子节点是否都是选中状态
            }
        }
		}catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * 该方法主要是完成类似于打上或者取消下面的那个对号，即checkbox选中或者没有选中
     * @param node
     * @param is
     */
	private void checkNode(PushSetBean node, boolean is) {
        // Sets the flag on this node and then on every descendant, depth-first.
        node.setPushed(is);
		for (int i = 0; i < node.getChildren().size(); i++) {
			checkNode(node.getChildren().get(i), is);
		}
	}

    public List<PushSetBean> getSeletedNodes() {

        // Reads allsCache rather than alls, so pushed nodes inside collapsed branches are returned
        // too, in tree order.
        List<PushSetBean> prods = new ArrayList<PushSetBean>();
        for (int i = 0; i < allsCache.size(); i++)
        {
            PushSetBean n = allsCache.get(i);
            if (n.isPushed())
                prods.add(n);

        }
        return prods;
    }

    /**
     * 过滤可用的节点
     */
    private void filterNode() {
        // Refilling from allsCache in order keeps the visible rows in tree order.
        alls.clear(); 
        for (int i = 0; i < allsCache.size(); i++) {
            PushSetBean n = allsCache.get(i);
            // Root nodes are always kept; any other node is kept only when isParentCollapsed
            // returns false.
            if (!n.isParentCollapsed() || n.isRoot()) //过滤掉不需要显示的节点，这里就是那些孩子结点我选择性的需要或者不需要显示
                alls.add(n);//遍历allsCache然后放到alls结构当中去
        }
    }

    /**
     * 设置是否含有checkbox
     * @param hasCheckBox
     */
	public void setCheckBox(boolean hasCheckBox) {
		this.hasCheckBox = hasCheckBox;
	}

    /**
     * 设置+和-的图片
     * @param expandedIcon
     * @param collapsedIcon
     */
    public void setExpandedCollapsedIcon(int expandedIcon,
                                         int collapsedIcon) {
        this.expandedIcon = expandedIcon;
        this.collapsedIcon = collapsedIcon;
    }

    /**
     * 如果 level > allleve 则隐藏此节点， 如果level = allleve 则展开叶节点显示所有 level < allleve则 缩排
     * @param level
     */
    public void setExpandLevel(int level) {
        // Worked case for level 1: level-0 nodes are kept and marked expanded, level-1 nodes are
        // kept but marked collapsed, and level 2 and deeper are dropped from alls.
        alls.clear();
            for (int i = 0; i < allsCache.size(); i++) {
                PushSetBean n = allsCache.get(i);
                if (n.getLevel() <= level) {
                    if (n.getLevel() < level)
                        n.setExpanded(true);
                    else
                        n.setExpanded(false);
                    alls.add(n);
                }
            }
            notifyDataSetChanged();

    }

	 /**
     * 展开或者关闭节点
     * @param position
     *
     */
    public void ExpandOrCollapse(int position)
    {
        // position indexes alls; a leaf is ignored and no redraw is requested.
        PushSetBean n = alls.get(position);
        if (n != null) {
            if (!n.isLeaf()) {
                n.setExpanded(!n.isExpanded());
                // The flag must flip before filterNode so the rebuilt alls reflects the new state
                // when the list redraws.
                filterNode();
                notifyDataSetChanged();
            }
        }
    }

	@Override
	public int getCount() {
		return alls.size();
	}

	@Override
	public Object getItem(int i) {
		return alls.get(i);
	}

	@Override
	public long getItemId(int position) {
		
		// Ids are just positions in alls, so they shift whenever rows are filtered.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
        ViewHolder holder;

		// A new row is inflated only when no recycled view is offered; otherwise its holder comes
		// back from the view tag.
		if (view == null) {
           view = inflater.inflate(R.layout.push_list_item, null);
            holder = new ViewHolder();
            holder.chbSelect = (ImageView) view
                    .findViewById(R.id.chbSelect);
            holder.ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
            // ivIcon is hidden here and getView never shows it again.
            holder.ivIcon.setVisibility(View.GONE);// 默认不显示图片
            holder.tvText = (TextView) view.findViewById(R.id.tvText);
            holder.ivExEc = (ImageView) view.findViewById(R.id.ivExEc);
            holder.select_all = view.findViewById(R.id.select_all); 
            holder.select_all_image = (ImageView) view
                    .findViewById(R.id.select_all_image);
            view.setTag(holder);
		} else {
            holder = (ViewHolder) view.getTag();
		}

        PushSetBean n = alls.get(position);
		if (n != null) {
            if (n.isLeaf()) {// 叶子节点（数据节点），扩展折叠按钮隐藏
                holder.ivExEc.setVisibility(View.GONE);
            } else {// 非叶子节点（目录节点），扩展折叠按钮显示
                holder.ivExEc.setVisibility(View.VISIBLE);
                if (n.isExpanded()) {
                    // With the icon left at -1, a recycled row keeps whatever image its previous
                    // node set.
                    if (expandedIcon != -1)
                        holder.ivExEc.setImageResource(expandedIcon);
				
			} else{
                    if (collapsedIcon != -1)
                        holder.ivExEc.setImageResource(collapsedIcon);
				}
			}

            // The checkbox needs both the node's own flag and the adapter-wide hasCheckBox
            // setting.
            if ( n.hasCheckBox() && hasCheckBox)
                holder.chbSelect.setVisibility(View.VISIBLE);
			else
                holder.chbSelect.setVisibility(View.GONE);

            if (n.isPushed())
                holder.chbSelect
                        .setImageResource(R.drawable.work_center_push_select);
			else
                holder.chbSelect
                        .setImageResource(R.drawable.work_center_push_unselect);

            if (n.isLeaf())
                holder.select_all.setVisibility(View.GONE);
			else {
                holder.select_all.setVisibility(View.VISIBLE);
            if (n.isCheckAllChilds())
                holder.select_all_image
                        .setImageResource(R.drawable.work_center_push_select);
			else
                holder.select_all_image
                        .setImageResource(R.drawable.work_center_push_unselect);
			}

            holder.tvText.setText(n.getName());

            // New listeners are built on every bind with the current position, so a recycled view
            // always acts on the row it now shows.
            SelectAllListener selectAllListener = new SelectAllListener(position,holder.select_all_image);
            ConverViewListener converViewListener = new ConverViewListener(holder.ivIcon, holder.chbSelect,position);
            holder.select_all.setOnClickListener(selectAllListener);
            // Tapping a leaf's text toggles its checkbox; tapping a folder's text acts like
            // "select all".
            if (n.isLeaf())
                holder.tvText.setOnClickListener(converViewListener);
            else
                holder.tvText.setOnClickListener(selectAllListener);
            // Indent is 35 px per level: level 0 gets 0, level 2 gets 70 px on the left.
            view.setPadding(35 * n.getLevel(), 3, 3, 3);
            view.setOnClickListener(converViewListener);

		}

		return view;
	}

	////////////////////listviewitem中控件的配置类/////////////////////////
	public class ViewHolder {
		ImageView ivExEc;
		ImageView ivIcon;
		TextView tvText;
        ImageView chbSelect;
		View select_all;
        ImageView select_all_image;
    }

    /**
     * 当用户选择孩子结点时候，父结点也需要相应的进行修改为选择或者没有选择
     *
     * @param childNode
     * @param isCheckedChild
     */
    private void setTreeParentCheckedOrNot(PushSetBean childNode,
                                           boolean isCheckedChild) {
        try {

            // Walks up to the root. A false value is copied to every ancestor. A true value sets
            // the parent pushed, then passes on whether all of that parent's direct children are
            // pushed. Worked case: a leaf is checked but its sibling is not, so the parent gets
            // pushed true and checkAllChilds false, and every node above it gets false for both.
            PushSetBean parentNode = childNode.getParent();
            if (parentNode != null) {
                parentNode.setPushed(isCheckedChild);
				if (isCheckedChild) {//某个子控件选中会影响父控件也选中
                    List<PushSetBean> childList = parentNode.getChildren();
                    if (childList != null) {
                        boolean isAllChildPushed = true;
						// 判断孩子组件是否被全部选中，如果是，那么设置checkAllChilds属性为true，即“全选”文字选中
						// ，否则为false
                        for (PushSetBean psb : childList) {
                            if (!psb.isPushed()) {
                                isAllChildPushed = false;
                            }
                        }
						parentNode.setCheckAllChilds(isAllChildPushed);
                        setTreeParentCheckedOrNot(parentNode,
                                isAllChildPushed);
                    }
                } else {
                    parentNode.setCheckAllChilds(isCheckedChild);
                    setTreeParentCheckedOrNot(parentNode, isCheckedChild);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Walks down the subtree. Each leaf child with a checkbox gets the pushed flag and has its
     * flow ID recorded. Every other child gets checkAllChilds and recursion. The pushed flag of
     * non-leaf children is not changed here.
     */
    private void setChildsCheckedOrNot(PushSetBean rootNode,
            boolean isCheckedChild) {
		try {
            List<PushSetBean> childNodes = rootNode.getChildren();
                if (childNodes != null) {
                    for (PushSetBean n : childNodes) {
                        if (n.isLeaf() && n.hasCheckBox()) {
                            n.setPushed(isCheckedChild);

                            //如果设置为某个子控件选中，那么设置为未取消推送
                            savePustFlow(n.getFlowId(),n.isPushed());

                        } else {
                            n.setCheckAllChilds(isCheckedChild);
							setChildsCheckedOrNot(n, isCheckedChild);
						}
					}
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

    public List<String> getUnPushsId() {
        return unPushsId;
    }

    public void setUnPushsId(List<String> unPushsId) {
        this.unPushsId = unPushsId;
    }

    /**
     *
     * <p>
     * 保存或者取消推送的主程序Id
     * </p>
     *
     * @param flowId
     * @param isPushed
     */
    private void savePustFlow(String flowId, boolean isPushed) {
        try {
            if (unPushsId == null || ActivityUtil.isNull(flowId)) {
                return;
            }

            // unPushsId holds at most one copy of each ID: a pushed flow is removed, and an
            // unpushed one is added only if absent.
            if (isPushed) {
                //此时应该去除被取消推送列表中的ID,作用是与注释3处匹配，即当某个流程结点选中状态之前是未选中状态变为选中状态，则尝试将该流程ID从未推
                //送的ID集合中删除
                unPushsId.remove(flowId);
            }else{
                //未选中的时候，将它置入未推送集合中
                if (!unPushsId.contains(flowId))//注释3
                    unPushsId.add(flowId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles a tap on a whole row, or on a leaf's text, at the position captured when the row was
     * bound.
     */
    class ConverViewListener implements View.OnClickListener {

        ImageView userFace;
        ImageView checkBox;
        int index;

        public ConverViewListener(ImageView private_image, ImageView image,
                                  int position) {
            userFace = private_image;
            checkBox = image;
            index = position;
        }

        @Override
        public void onClick(View v) {
            PushSetBean n = alls.get(index);
            if (n.isLeaf() && n.hasCheckBox()) {
                n.setPushed(!n.isPushed());
                if (n.isPushed()) {
                    // The image is set here only when the row becomes pushed; the
                    // notifyDataSetChanged below redraws the row in both cases.
                    checkBox
                            .setImageResource(R.drawable.work_center_push_select);
                    setTreeParentCheckedOrNot(n, true);
                } else {
                    setTreeParentCheckedOrNot(n, false);
                }

                notifyDataSetChanged();

                // Uses the flag after the toggle, so unchecking a leaf adds its flow ID and
                // checking it removes it.
                savePustFlow(n.getFlowId(),n.isPushed());

            } else {
                ExpandOrCollapse(index);
            }
        }
    }

    /**
     * Handles a tap on the "select all" area, and on a folder row's text.
     */
    class SelectAllListener implements View.OnClickListener{
        int index;
        ImageView image;

        public SelectAllListener(int position, ImageView image) {
            this.index = position;
            this.image = image;
        }

        @Override
        public void onClick(View view) {
            try{

                PushSetBean node = alls.get(index);
                // The two flags are flipped separately, so they stay out of step if they differed
                // before the click.
                node.setCheckAllChilds(!node.isCheckAllChilds());
                node.setPushed(!node.isPushed());
                // Parents are updated first; they look only at direct children's pushed flags, and
                // this node's flag has already been flipped.
                setTreeParentCheckedOrNot(node,node.isCheckAllChilds());
                setChildsCheckedOrNot(node, node.isCheckAllChilds());


                notifyDataSetChanged();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    public void setFlagBusy(boolean flagBusy) {
        this.mBusy = flagBusy;
    }

    /**
     * Returns the loader created in the constructor.
     */
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    private void getLastSelected(){
            // Clears pushed on the first pushed node in tree order and stops, leaving later pushed
            // nodes unchanged.
            for(int i=0;i<allsCache.size();i++){
                if(allsCache.get(i).isPushed()){
                    allsCache.get(i).setPushed(false);
                    break;
                }
            }

    }

}
