/*
 * A background loader for one page of a mailbox, starting at the offset start, which defaults to
 * -1. Results are trimmed differently depending on the offset and on the loader id the
 * LoaderManager assigned. A UstcbbsException is reported as a toast and yields an empty list.
 */
package bml.android.ustc.bbs.util.loader;

import android.app.Activity;
import android.content.Context;

import bml.android.ustc.bbs.UstcbbsException;
import bml.android.ustc.bbs.data.Mail;
import bml.android.ustc.bbs.data.MailBox;
import bml.android.ustc.bbs.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MailListLoader extends AsyncLoader<List<Mail>> {

    private static final String TAG = "PL";

    private final Context context;
    private final MailBox mbox;
    private int start;

    public MailListLoader(Context context, MailBox mbox){
        super(context);
        this.context = context;
        this.mbox = mbox;
        start = -1;
    }
    public MailListLoader(Context context, MailBox mbox, int start){
        super(context);
        this.context = context;
        this.mbox = mbox;
        this.start = start;
    }

    protected void showError(Exception e) {
        ToastUtil.toastOnUiThread((Activity) context, e.getMessage());
    }
    @Override
    public List<Mail> loadInBackground() {
        List<Mail> list = new ArrayList<Mail>();
        // An offset of 0 returns an empty list without any network call.
        if(start==0)
            return list;
        try {
            list = mbox.getMails(start);
            // For an offset between 1 and per-page minus 1, only the tail of the page is kept.
            // With 20 per page and start 5, subList(15, size) drops the first 15 mails.
            if(start>=0 && start< mbox.getMailsPerPage())
                list = list.subList(mbox.getMailsPerPage() - start, list.size());
            else if(start<0 && getId()==1)
                list = list.subList(1, list.size());
        } catch (UstcbbsException e) {
            e.printStackTrace();
            showError(e);
        }
        return list;
    }

}
