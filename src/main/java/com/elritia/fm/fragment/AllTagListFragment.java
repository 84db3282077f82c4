package com.elritia.fm.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elritia.br.data.CategoryData;
import com.elritia.br.data.ListViewItemData;
import com.elritia.danke.R;
import com.elritia.fm.FmApp;
import com.elritia.fm.HomeFragmentActivity;
import com.elritia.fm.adapter.ListViewAdapter;
import com.elritia.fm.entity.AllTag;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.item.ListViewItem;
import com.elritia.fm.item.NormalListViewItem;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.net.Parser;
import com.elritia.fm.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list of tags. Each request fetches one page, and the rows are appended to list in the
 * order the pages arrive.
 */
public class AllTagListFragment extends Fragment {

    static final String TAG = "NormalListFragment";
    private TextView titleNameTextView;

    private View view;

    private View backView;
    private ListView listView;

    private View loadMore;// 点击加载更多
    private View blankView;// listview空白部分
    private ProgressBar loadMoreBar;
    private TextView loadMoreText;

    private ListViewAdapter adapter;
    private List<ListViewItemData> list;

    private ListViewItem item;
    private String type = "1";// 栏目类型
    /**
     * Next page to request. It starts at 1, again with each new view, and only advances after a
     * successful response. With totalPage 3, three good loads leave page at 4, and footer clicks
     * then only show the no-more-data toast.
     */
    private int page = 1;

    ProgressDialog dialog;
    AllTag allTag;
    /**
     * Stays 1 until the first response gives a parseable total page count.
     */
    private int totalPage = 1;

    public static AllTagListFragment newInstance() {
        return new AllTagListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls. It is detached from any previous
        // parent before being returned, because a view with a parent cannot be added again.
        if (view == null) {
            view = inflater.inflate(R.layout.fr_normal_list, container, false);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }

        // The footers are made once, with the kept view whose list holds them.
        if (loadMore == null) {
            blankView = inflater.inflate(R.layout.blank_view, null);
            loadMore = inflater.inflate(R.layout.load_more, null);
        }

        loadMoreBar = (ProgressBar) loadMore
                .findViewById(R.id.load_more_progress);
        loadMoreText = (TextView) loadMore.findViewById(R.id.load_more_text);

        initView();
        view.setClickable(false);
        // Records the raw touch Y in FmApp.startY and consumes the touch.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FmApp.startY = (int) event.getRawY();
                return true;
            }
        });
        return view;
    }

    private void initView() {
        backView = view.findViewById(R.id.ac_back_view);

        ((ImageView) view.findViewById(R.id.title_icon))
                .setImageResource(R.drawable.s_fm_default_img);
        backView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Back acts on ACTION_UP only. Returning false leaves the view's normal touch
                // handling in place.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((HomeFragmentActivity) getActivity())
                            .removeNormalListFragmentFromStack();
                }
                return false;
            }
        });

        titleNameTextView = (TextView) view.findViewById(R.id.title_name);
        titleNameTextView.setText(getResources().getString(R.string.tag_list));

        listView = (ListView) view.findViewById(R.id.normal_listview);

        // Footers are added here once, before any adapter is set in LoadAsyn. Older Android
        // versions require headers and footers to be added before setAdapter.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(loadMore);
            listView.addFooterView(blankView);
        }

        // A new view's list starts again from the first page.
        list = new ArrayList<ListViewItemData>();
        page = 1;

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FmApp.startY = (int) event.getRawY();
                // Returns false so the list still scrolls and delivers item clicks after startY is
                // recorded.
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position,
                                    long id) {
                // Positions below list.size() are tag rows, and position == size is the loadMore
                // footer. Positions after that belong to blankView and are ignored.
                if (list != null) {
                    if (list.size() > position) {
                        ((HomeFragmentActivity) getActivity())
                                .addTagListFragmentToStack((CategoryData) list.get(position));
                    } else if (list.size() == position) {
                        // the "load more" footer was clicked; while a page loads the list is not
                        // clickable and the tap asks nothing
                        if (page > totalPage) {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                        } else if (listView.isClickable()) {
                            new LoadMoreAsyn().execute();
                        }

                    }
                }
            }
        });
        // Loads the first page with a blocking dialog. Later pages come from LoadMoreAsyn.
        new LoadAsyn().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This runs after onCreateView and replaces the root listener set there. Touches on the
        // root are still consumed so they don't fall through to views beneath the fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * First-page load. It shows a progress dialog, appends page 1 and sets up the adapter.
     */
    class LoadAsyn extends AsyncTask<Integer, Void, String> {

        HttpCon con;

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                dialog = new ProgressDialog(getActivity());
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage(getActivity().getResources().getString(R.string.data_loading));
                dialog.show();
                super.onPreExecute();
            }

        }

        @Override
        protected String doInBackground(Integer... params) {
            // The v parameter is the MD5 of the fixed prefix followed by the same page number sent
            // as nowPage, so both values must come from one read of page.
            return new HttpCon().getHttpPostReponse(
                    "http://api.radio.example/tag.do?m=page",
                    new Parmas("nowPage", new StringBuilder().append(page)
                            .toString()),
                    new Parmas("v", Tools.MD5("YOUR_API_SALT"
                            + page)));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A detached fragment makes getActivity() return null. The resulting
                // NullPointerException is swallowed by the catch below, and the rest of this
                // method is skipped.
                if (!getActivity().isFinishing() && dialog != null
                        && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Zero is treated as success, and only then is the response body read through
                // Parser.getRe().
                int state = Parser.getResult(getActivity(), result);
                if (state == 0) {
                    allTag = Parser.getAllTag(Parser.getRe());
                    if (allTag != null) {
                        try {
                            // An unparseable total leaves totalPage at its previous value, 1 on
                            // first load, so load-more stops after the first page.
                            totalPage = Integer.parseInt(allTag.getTotalPage());
                        } catch (Exception ex) {
                        }
                    }
                    List<CategoryData> datas = allTag != null ? allTag.getList() : null;
                    if (datas != null && datas.size() > 0) {
                        for (CategoryData data : datas) {
                            list.add(data);
                        }
                    }
                    // Advanced only on success, so a failed page is requested again on the next
                    // footer click.
                    page++;
                }
                // The adapter is created even when the request did not succeed, so the footers
                // still show.
                item = new NormalListViewItem(getActivity(), type);
                adapter = new ListViewAdapter(getActivity(), item);
                listView.setAdapter(adapter);
                adapter.setDatas(list);
                super.onPostExecute(result);
            } catch (NullPointerException e) {

            }
        }

    }

    /**
     * Appends the next page and shows progress inside the loadMore footer instead of a dialog.
     */
    class LoadMoreAsyn extends AsyncTask<Integer, Void, String> {

        HttpCon con;

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                // Turned back on in onPostExecute after the page is merged.
                listView.setClickable(false);
                loadMoreBar.setVisibility(View.VISIBLE);
                loadMoreText.setText(getActivity().getResources().getString(
                        R.string.data_loading));
                super.onPreExecute();
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            return new HttpCon().getHttpPostReponse(
                    "http://api.radio.example/tag.do?m=page",
                    new Parmas("nowPage", new StringBuilder().append(page)
                            .toString()),
                    new Parmas("v", Tools.MD5("YOUR_API_SALT"
                            + page)));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                loadMoreBar.setVisibility(View.GONE);
                loadMoreText.setText(getActivity().getResources().getString(
                        R.string.more));
                int state = Parser.getResult(getActivity(), result);
                if (state == 0) {
                    // totalPage is not refreshed here. The value read by LoadAsyn keeps bounding
                    // further loads.
                    allTag = Parser.getAllTag(Parser.getRe());
                    List<CategoryData> datas = allTag != null ? allTag.getList() : null;
                    if (datas != null && datas.size() > 0) {
                        for (CategoryData data : datas) {
                            list.add(data);
                        }
                    }
                    page++;
                }
                // The adapter receives the whole accumulated list, not just the new page.
                adapter.setDatas(list);
                adapter.notifyDataSetChanged();
                listView.setClickable(true);
                super.onPostExecute(result);
            } catch (NullPointerException e) {

            }
        }

    }

}
