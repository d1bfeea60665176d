/*
 * A bottom-anchored dialog shows stickers in a five-column grid whose first entry is a built-in
 * "no sticker" item. A tapped row records click stats and then goes to selectSticker, which acts
 * on the entry's download status. It reports null for the built-in item, starts a download for
 * entries not yet fetched, or decrypts a downloaded file on the application executor before
 * reporting the unpacked path to the listener. addStickers appends entries, marks cached or
 * asset-bundled ones as finished and preselects the first bound one. Anchor views are hidden while
 * the dialog shows and made visible again on dismiss.
 */
package cn.j.guang.ui.view.pop;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.jnilib.Myjni;
import cn.j.guang.library.util.FileUtils;
import cn.zendador.ui.helper.RecyclerItemClickListener;
import cn.talrolor.guang.ui.adapter.StickerAdapter;
import cn.j.hers.business.model.cos.ArTiezhiEntity;
import cn.j.hers.business.util.ArDownloader;
import cn.j.hers.business.util.EventReporter;
import cn.obrovel.business.service.StatsRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TiezhiDialog extends Dialog {

	/**
	 * Views made INVISIBLE by show and VISIBLE again by the dismiss listener; when null, nothing
	 * is toggled.
	 */
	private View[] anchorViews;

	public TiezhiDialog(Context context) {
		this(context, R.style.NodarkDialog);
		this.context = context;
	}

	public TiezhiDialog(Context context, int theme) {

		// The placeholder and the adapter are built here, not in onCreate, so addStickers and
		// selectSticker can run before the dialog is first shown.
		super(context, theme);
		// first entry means "no sticker" and is always available
		ArTiezhiEntity noselectedEntity = new ArTiezhiEntity();
		// The preview comes from an app resource, and DOWNLOAD_STATUS_FRMO_RES sends this entry
		// down the first branch of selectSticker, which needs no download.
		noselectedEntity.preUrl = "res:///2131165888";
		noselectedEntity.isSeleted = true;
		noselectedEntity.currentDownloadStatus = ArTiezhiEntity.DOWNLOAD_STATUS_FRMO_RES;
		stickers.add(noselectedEntity);

		adapter = new StickerAdapter(context, stickers);
	}

	private Context context;

	RecyclerItemClickListener touchListener = new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {

		@Override
		public void onItemClick(View view, int position) {
			// The bounds check drops taps whose position no longer matches the list, so no stats
			// are recorded for them.
			if (position >= 0 && stickers != null && position < stickers.size()) {
				ArTiezhiEntity entity = stickers.get(position);
				Map<String, String> map=new HashMap<>();
				map.put("action", "click");
				map.put("typeId", "dressing_m_camera");
				map.put("subTypeId", "sticker");
				map.put("itemId", entity.id+"");
				map.put("from", "dressing");
				StatsRecorder.recordStatsMap(getContext(),map);
				selectSticker(position);
			}
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private List<ArTiezhiEntity> stickers = new ArrayList<ArTiezhiEntity>();
	private RecyclerView recyclerView;
	private StickerAdapter adapter;

	private void initView() {
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = LayoutInflater.from(getContext()).inflate(R.layout.tiezhi_pop, null);
		setContentView(view);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.BottomDialogAnimation);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		// Full width with wrapped height, combined with bottom gravity, makes the dialog sit along
		// the bottom edge of the screen.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		recyclerView = (RecyclerView) view.findViewById(R.id.lv);
		GridLayoutManager lm = new GridLayoutManager(getContext(), 5);
		recyclerView.setLayoutManager(lm);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.addOnItemTouchListener(touchListener);
		recyclerView.setAdapter(adapter);
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (anchorViews != null) {
					for (View anchorView : anchorViews) {
						anchorView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	public void show() {
		super.show();
		if (anchorViews != null) {
			for (View anchorView : anchorViews) {
				// INVISIBLE keeps each anchor's layout space, so the screen behind does not reflow
				// while the dialog is up.
				anchorView.setVisibility(View.INVISIBLE);
			}
		}
	}


	/**
	 * Appends to the existing list and rescans every entry. For example, with [none, A, B(bound),
	 * C(bound)], setsed ends at 2 and B is selected. If no entry is bound, setsed stays 0 and the
	 * placeholder is selected.
	 */
	public void addStickers(final List<ArTiezhiEntity> list) {

		stickers.addAll(list);
		int setsed = 0;
		for (int i = 0; i < stickers.size(); i++) {
			ArTiezhiEntity entity = stickers.get(i);
			if (entity.isBind()) {
				if (setsed == 0) {
					setsed = i;
				}
			}

			// A cached file takes precedence. Otherwise a bundled asset is copied into the cache
			// on the calling thread, and entries with neither keep their status.
			if (entity.isExistInCache()) {
				entity.currentDownloadStatus = ArTiezhiEntity.DOWNLOAD_STATUS_DOWNLOAD_FINISH;
			} else if (entity.isInAssert()) {
				// 拷贝
				FileUtils.copyAssetFile(getContext(), entity.getAssertFile(), entity.getLocalCacheFile());
				entity.currentDownloadStatus = ArTiezhiEntity.DOWNLOAD_STATUS_DOWNLOAD_FINISH;
			}
		}
		selectSticker(setsed);

	}

	/**
	 * selectedIndex starts at 0, so before any selection this returns the placeholder's id.
	 */
	public long getSelectedId() {
		if (stickers != null && stickers.get(selectedIndex) != null) {

			return stickers.get(selectedIndex).id;
		}
		return 0;
	}

	/**
	 * Changes only when a built-in or downloaded entry is selected; starting a download leaves it
	 * alone.
	 */
	private int selectedIndex;

	// status 4: ready without download, 3: downloaded, 0/2: not downloaded or failed, 1: downloading
	private void selectSticker(int selectedIndex) {
		// An out-of-range index is ignored, with no UI change and no callback.
		if (selectedIndex < 0 || stickers == null || selectedIndex >= stickers.size()) {
			return;
		}
		final ArTiezhiEntity entity = stickers.get(selectedIndex);

		if (entity.currentDownloadStatus == ArTiezhiEntity.DOWNLOAD_STATUS_FRMO_RES) {
			for (ArTiezhiEntity item : stickers) {
				item.isSeleted = false;
			}
			entity.isSeleted = true;
			adapter.notifyDataSetChanged();
			this.selectedIndex = selectedIndex;
			if (listener != null) {
				// A null path tells the listener that no sticker is applied.
				listener.onStickerSelected(null);
			}
			EventReporter.reportEventType(getContext(),"dressing_camera_sticker_click",String.valueOf(entity.id));
		} else if (entity.currentDownloadStatus == ArTiezhiEntity.DOWNLOAD_STATUS_DOWNLOAD_FINISH) {
			for (ArTiezhiEntity item : stickers) {
				item.isSeleted = false;
			}
			entity.isSeleted = true;
			adapter.notifyDataSetChanged();
			this.selectedIndex = selectedIndex;
			EventReporter.reportEventType(getContext(),"dressing_camera_sticker_click",String.valueOf(entity.id));
			// If decryption is already running, only the highlight moves. The running UnzipTask
			// compares its position with selectedIndex before reporting.
			if (!entity.isUnzipping()) {
				// 解压
				if (!entity.isUnzipped()) {
					// The flag is set before submitting so that a second tap during decryption
					// does not queue another task.
					entity.setUnzipping(true);
					JcnApplication.getExecutor().submit(new UnzipTask(entity, selectedIndex));
				} else {
					if (listener != null) {
						listener.onStickerSelected(entity.getLocalUnzipTiezhi().toString());
					}
				}
			}
		} else if (entity.currentDownloadStatus == ArTiezhiEntity.DOWNLOAD_STATUS_NOT_DOWNLOAD
				|| entity.currentDownloadStatus == ArTiezhiEntity.DOWNLOAD_STATUS_DOWNLOADFAIL) {
			// The entry is not selected here. Once the download finishes, a further tap is needed
			// to select it, and taps on a DOWNLOADING entry match no branch.
			downloadSticker(selectedIndex);
			entity.currentDownloadStatus = ArTiezhiEntity.DOWNLOAD_STATUS_DOWNLOADING;
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * The callbacks look up the entry by position and change only its status. Success makes it
	 * selectable as DOWNLOAD_STATUS_DOWNLOAD_FINISH, and failure makes it eligible for a retry on
	 * the next tap.
	 */
	private void downloadSticker(final int position) {
		final ArTiezhiEntity tiezhi = stickers.get(position);

		ArDownloader.downloadFile(getContext(), tiezhi.downloadUrl, "", true, new ArDownloader.DownloadCallback() {

			@Override
			public void onComplete2(File file) {
				EventReporter.reportEventType(getContext(),"dressing_camera_sticker_download",String.valueOf(tiezhi.id));
				stickers.get(position).currentDownloadStatus = ArTiezhiEntity.DOWNLOAD_STATUS_DOWNLOAD_FINISH;
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onProgress2(int precent, int size) {
			}

			@Override
			public void onFailure() {
				stickers.get(position).currentDownloadStatus = ArTiezhiEntity.DOWNLOAD_STATUS_DOWNLOADFAIL;
				adapter.notifyDataSetChanged();
			}
		}, 1);
	}

	/**
	 * Runs on the executor thread, so onStickerSelected is called from that thread. A result of 0
	 * from decryptFiles is treated as success.
	 */
	class UnzipTask implements Runnable {

		ArTiezhiEntity entity;
		int position;

		public UnzipTask(ArTiezhiEntity entity, int position) {
			this.entity = entity;
			this.position = position;
		}

		@Override
		public void run() {
			int r = Myjni.decryptFiles(entity.getLocalCacheFile(), entity.getLocalUnzipFile());
			// Cleared whatever the result, so a later tap on a still-unpacked entry submits a new
			// task.
			entity.setUnzipping(false);
			if (r == 0) {
				// The path is reported only if this entry is still the selection, so stale
				// decryptions do not override a newer choice.
				if (TiezhiDialog.this.listener != null && position == selectedIndex) {
					TiezhiDialog.this.listener.onStickerSelected(entity.getLocalUnzipTiezhi().toString());
				}
			}
		}

	}

	/**
	 * Public and also assignable through setListener. When it is null, selections still update the
	 * grid but report nothing.
	 */
	public StickerSelectListener listener;

	public void setAnchorViews(View... views) {
		this.anchorViews = views;
	}

	public interface StickerSelectListener {
		public void onStickerSelected(String path);
	}

	public void setListener(StickerSelectListener listener) {
		this.listener = listener;
	}
}
