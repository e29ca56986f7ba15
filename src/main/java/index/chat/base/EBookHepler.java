/*
 * Opens a locally stored e-book PDF in an external viewer, or downloads it first when the file is
 * missing. showEbookPDF resolves the path from DataService by book id. On a missing file with
 * needToDownload set, handleEBookFileNotFound fetches the book, records the new path and calls
 * showEbookPDF again with needToDownload false. A missing PDF viewer is reported with a toast
 * instead of an exception.
 */
package index.chat.base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import index.chat.R;
import index.chat.data.LanguageType;
import index.chat.data.ebook.EBookInfo;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.event.FileTransferAgent;
import index.chat.service.DataService;

import java.io.File;

public class EBookHepler {

    public static void showEbookPDF(Context context, EBookInfo info, boolean needToDownload) {
        try {
            String fullPath = DataService.getInstance(context).getEBookPath(info.timId);
            File file = new File(fullPath);
            if(file.exists()) {
                /***
                    Used for Android 7.0
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority string must match a FileProvider declared for this app, and
                    // the file must sit in one of that provider's configured paths.
                    Uri photoURI = FileProvider.getUriForFile(context,"index.chat.fileprovider",file);
                    Log.d("test", "photoURI = " + photoURI);

                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setData(photoURI);
                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    pdfIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(pdfIntent);
                } else {
                    /***
                        BEFORE Android 7.0
                     */
                    String url1 = "file://" + DataService.getInstance(context).getEBookPath(info.timId);
                    Log.d("test", "photoURI = " + url1);

                    Uri path = Uri.parse(url1);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            } else {
                // With needToDownload false, a missing file does nothing; this keeps the
                // post-download retry from starting another download.
                if(needToDownload) {
                    //display file not exis..go to download
                    handleEBookFileNotFound(context, info);
                }
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getResources().getString(R.string.ebook_install_pdf_reader_hint), Toast.LENGTH_LONG).show();
        }
    }


    private static void handleEBookFileNotFound(final Context context, final EBookInfo bookInfo) {
        String url;
        // Indonesian uses the English file path, and every other language uses the Taiwan path.
        // Either path is joined with timDocUrl and encoded before download.
        if(ResourceCenter.getInstance().getAppCurrentLanguage().equals(LanguageType.IN)) {
            url = UrlUtil.getInstance().refactorAndEncode(bookInfo.timEnFilePath+bookInfo.timDocUrl);
        } else {
            //台灣版本
            url = UrlUtil.getInstance().refactorAndEncode(bookInfo.timTwFilePath+bookInfo.timDocUrl);
        }
        Toast.makeText(context, context.getResources().getString(R.string.ebook_downloading_content), Toast.LENGTH_SHORT).show();
        Log.d("BookcaseFragment", "book download:"+url);
        DataService.getInstance(context).downloadEbook(bookInfo.timId, url, bookInfo.timDocUrl, new FileTransferAgent.FileTransferCallback() {
            @Override
            public void onUploadFileOK() {

            }

            @Override
            public void onUploadFileError(EECError errorType) {

            }

            @Override
            public void onDownloadFileOK(String filePath) {
                Toast.makeText(context, context.getResources().getString(R.string.ebook_downloading_success), Toast.LENGTH_SHORT).show();
                // The path is stored before reopening, so showEbookPDF finds the file through
                // getEBookPath.
                DataService.getInstance(context).updateEBookPath(bookInfo.timId, filePath);
                //Open pdf
                showEbookPDF(context, bookInfo, false);
            }

            @Override
            public void onDownloadFileError(EECError errorType) {
                Toast.makeText(context, context.getResources().getString(R.string.ebook_downloading_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
