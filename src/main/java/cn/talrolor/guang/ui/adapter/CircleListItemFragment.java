/*
 * Builds one banner page from fragment arguments. newInstance packs the post, its index and the
 * source into a Bundle, which lasts through fragment re-creation, and onCreateView reads them back
 * to show the first picture and route a tap.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * One page of the looping banner: the post's first picture; a tap opens its scheme, or the post.
 */
public class CircleListItemFragment extends Fragment {

    public static CircleListItemFragment newInstance(CommListEntity entity, int index, String source) {
        CircleListItemFragment fragment = new CircleListItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("entity", entity);
        args.putInt("index", index);
        args.putString("source", source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The post travels as a Serializable, so CommListEntity must stay serializable.
        final CommListEntity entity = (CommListEntity) getArguments().getSerializable("entity");
        final String source = getArguments().getString("source");
        SimpleDraweeView imageView = new SimpleDraweeView(getContext(), ImageLoader.buildDefaultHierarchy(getContext()));
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Without a post, the page shows a bare image with no click handling.
        if (entity == null) {
            return imageView;
        }
        // Only the first picture is loaded; a missing or empty list loads no picture.
        if (entity.imgInfoList != null && !entity.imgInfoList.isEmpty()) {
            ImageLoader.loadImage(imageView, entity.imgInfoList.get(0).url);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // A non-empty scheme URI takes priority and is opened by whatever activity handles
                // ACTION_VIEW for it; otherwise the post detail screen opens for this post.
                if (!TextUtils.isEmpty(entity.schemaUri)) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entity.schemaUri));
                } else {
                    intent = new Intent(getContext(), PostDetailActivity.class);
                    intent.putExtra("", entity.id);
                }
                // Both targets get the same request_from source.
                intent.putExtra("request_from", source);
                startActivity(intent);
            }
        });
        return imageView;
    }
}
