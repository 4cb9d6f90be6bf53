/*
 * Plain stand-in for ShareSDK's one-key share panel (cn.sharesdk.onekeyshare.OnekeyShare), a share
 * service that no registry serves. Only the members ShareUtil calls. show(Context) hands the title,
 * text, link and image (a file path, or a picture of the view to share) on to the system share sheet
 * (Intent.ACTION_SEND); sign-in (SSO) and silent sharing have no meaning there.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class OnekeyShare {
    private String title;
    private String text;
    private String imagePath;
    private String imageUrl;
    private String url;
    private String titleUrl;
    private View viewToShare;
    private boolean silent;
    private Bitmap customerLogo;
    private String customerLabel;
    private View.OnClickListener customerListener;

    /** No platform sign-in here: nothing to disable. */
    public void disableSSOWhenAuthorize() {
    }

    public void setViewToShare(View view) {
        viewToShare = view;
    }

    /**
     * Kept only: show() never reads it and always opens the system share sheet, whereas ShareSDK's
     * silent mode shares without showing its panel.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    /** A custom entry of the vendor's panel; the system share sheet has no room for it, so it is only kept. */
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        customerLogo = logo;
        customerLabel = label;
        customerListener = listener;
    }

    public void show(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        StringBuilder body = new StringBuilder();
        if (text != null) {
            body.append(text);
        }
        String link = url != null ? url : titleUrl;
        if (link != null) {
            body.append(body.length() > 0 ? "\n" : "").append(link);
        } else if (imageUrl != null && imagePath == null && viewToShare == null) {
            body.append(body.length() > 0 ? "\n" : "").append(imageUrl);
        }
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        intent.putExtra(Intent.EXTRA_TEXT, body.length() > 0 ? body.toString() : (title != null ? title : ""));
        File image = imagePath != null ? new File(imagePath) : viewToFile(context);
        if (image != null && image.exists()) {
            Uri uri;
            try {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image);
            } catch (IllegalArgumentException e) {
                uri = Uri.fromFile(image);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
        } else {
            intent.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(intent, title != null ? title : "分享");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /** Draws the view to share into a PNG in the cache folder. */
    private File viewToFile(Context context) {
        if (viewToShare == null || viewToShare.getWidth() <= 0 || viewToShare.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(viewToShare.getWidth(), viewToShare.getHeight(), Bitmap.Config.ARGB_8888);
        viewToShare.draw(new Canvas(bitmap));
        File file = new File(context.getCacheDir(), "share_view.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
