/*
 * Turns a book's catalog JSON into a CataLogBean that holds every node of the tree as one flat
 * list in depth-first order. parseCatalog first passes its argument through
 * ResourcePathUtils.readBookJson. parseCatalogBean then reads the header fields and hands the
 * "catalog" array to the recursive parseCatalogNodes. The static hasChildren flag is reset by
 * parseCatalogBean and set during the recursion, so all callers of the class share it.
 */
package com.velvalix.frame.diandu.net;

import com.velvalix.frame.diandu.bean.CataLogBean;
import com.velvalix.frame.diandu.bean.Catalog;
import com.velvalix.frame.diandu.utils.ResourcePathUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogParser {
    /**
     * Becomes true as soon as a node at any depth has a non-empty children array, and is then
     * copied into the bean's hasChild.
     */
    private static boolean hasChildren = false;

    /**
     * @param result catalog json
     * @return CataLog
     */
    public static CataLogBean parseCatalog(String result){
        String catalogData = ResourcePathUtils.readBookJson(result);
        return  parseCatalogBean(catalogData);
    }

    /**
     * Each node is appended to catalog_list_all before its children are parsed. For
     * [A{children:[B]}, C] the flat list is A, B, C with types 1, 2, 1. The returned list holds
     * only this level (A, C), and B is reachable through A's children.
     */
    private static List<Catalog> parseCatalogNodes(JSONArray catalogArray, int type, List<Catalog> catalog_list_all) {
        // The caller passes the parent's depth, so incrementing first gives top-level nodes type 1
        // and each nested level one more.
        type++;

        List<Catalog> catalog_list = new ArrayList<Catalog>();
        JSONObject catalogobj = null;
        Catalog catalog;
        try {
            for (int j = 0; j < catalogArray.length(); j++) {
                catalogobj = catalogArray.getJSONObject(j);
                catalog = new Catalog();
                //解析节点
                catalog.setBeginIndex(catalogobj.optInt("beginIndex"));
                catalog.setBeginPageName(catalogobj.optString("beginPageName"));
                catalog.setBeginPage(catalogobj.optInt("beginPage"));
                catalog.setEndIndex(catalogobj.optInt("endIndex"));
                catalog.setEndPageName(catalogobj.optString("endPageName"));
                catalog.setEndPage(catalogobj.optInt("endPage"));
                catalog.setNodeID(catalogobj.optString("nodeID",""));
                catalog.setPid(catalogobj.optString("pid", ""));
                catalog.setNodeName(catalogobj.optString("nodeName",""));
                catalog.setType(type);
                // optJSONArray returns null when "children" is absent; such a node is kept as a
                // leaf.
                JSONArray childrenArray = catalogobj.optJSONArray("children");
                catalog_list_all.add(catalog);
                boolean nullchild;
                if (childrenArray != null && childrenArray.length() != 0) {
                    nullchild = false;
                    hasChildren = true;
                    List<Catalog> childlist = parseCatalogNodes(childrenArray, type, catalog_list_all);
                    catalog.setChildren(childlist);
                } else {
                    nullchild = true;
                }
                catalog.setHasChild(!nullchild);
                catalog_list.add(catalog);
            }
        } catch (JSONException e1) {
            // A JSONException from getJSONObject ends this level early. Nodes already added stay
            // in both lists and are still returned.
            e1.printStackTrace();
        }
        return catalog_list;
    }

    /**
     * 解析目录
     * @param in 目录的 JSON 字符串
     */
    static public CataLogBean parseCatalogBean(String in) {
        CataLogBean catabean = new CataLogBean();
        hasChildren = false;
        try {
            ArrayList<Catalog> catalog_list_all = new ArrayList<>();
            int top_error = 0;
            JSONObject catalogobj = new JSONObject(in);
            catabean.setBookID(catalogobj.optString("bookID",""));
            catabean.setErrcode(catalogobj.optInt("errcode",0));
            catabean.setErrmsg(catalogobj.optString("errmsg",""));
            // getJSONArray throws when "catalog" is missing, and the catch swallows it. The bean
            // then carries only bookID, errcode and errmsg, with its list and hasChild left unset.
            JSONArray catalogArray = catalogobj.getJSONArray("catalog");
            // 所有层级的节点按顺序收集到 catalog_list_all
            parseCatalogNodes(catalogArray, top_error, catalog_list_all);
            catabean.setCatalogList(catalog_list_all);
            catabean.setHasChild(hasChildren);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return catabean;
    }
}
