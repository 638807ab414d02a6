/*
 * Fetches one page of a mailbox from bbsmail and turns each table row into a Mail. It records the
 * file name found in the mail's link. A load with cur 0 learns the total mail count, which
 * getMailsByPage uses to clamp the page and work out the start position.
 */
package bml.android.ustc.bbs.data;

import bml.android.ustc.bbs.HtmlUtil;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.UstcbbsException;

import java.util.ArrayList;
import java.util.List;

public class MailBox {

	public MailBox(final String mbox) {
		setMbox(mbox);
		currentPage = 1;
		totalMails = 1;
	}

	// cur小于0时不指定起始位置
	public List<Mail> getMails(int cur) throws UstcbbsException {

		final String htmlMails = Ustcbbs.getHtml("GET", "bbsmail?mbox=" + getMbox() + "&cur="
				+ (cur < 0 ? "" : String.valueOf(cur)));

		List<Mail> mailList = new ArrayList<Mail>();

		// Rows with no td cells are skipped.
		List<String> htmlMailList = HtmlUtil.getTag(htmlMails, "tr");

		for (String str : htmlMailList) {
			final Mail mail = new Mail();
			final List<String> htmlMail = HtmlUtil.getTag(str, "td");
			if (!htmlMail.isEmpty()) {
				mail.setIndex(Integer.valueOf(HtmlUtil.fromHtml(htmlMail
						.get(0))));
				// 修正总邮件数
				if (cur == 0 && totalMails == 1)
					totalMails = mail.getIndex();

				mail.setStatus(HtmlUtil.fromHtml(htmlMail.get(1)));
				mail.setAuthor(HtmlUtil.fromHtml(htmlMail.get(2)));
				mail.setDate(HtmlUtil.fromHtml(htmlMail.get(3)));
				mail.setTitle(HtmlUtil.fromHtml(htmlMail.get(4)));
				// 提取URL
				mail.setUrl(HtmlUtil.fromHtml(HtmlUtil.getTag(
						htmlMail.get(4), "link").get(0)));
				// 从URL提取文件名
				mail.setFile(HtmlUtil.getQueryMap(mail.getUrl()).get("file"));
				mail.setMbox(mbox);
				mailList.add(mail);
			}
		}
		return mailList;
	}

	public List<Mail> getMailsByPage(int page) throws UstcbbsException {
		// 防止非法页
		int totalPages = (int) Math.ceil(totalMails * 1.0 / mailsPerPage);
		if (page <= 1)
			currentPage = 1;
		else if (page >= totalPages)
			currentPage = totalPages;
		else
			currentPage = page;
		// Pages count from the newest mail: with 100 mails and page 3 the start is 100 - 60 + 1 =
		// 41.
		return getMails(totalMails - mailsPerPage * currentPage + 1);
	}

	public int getMailsPerPage() {
		return mailsPerPage;
	}
	
	public void setCurrentPage(int page){
		currentPage = page;
	}

	public String getMbox() {
		return mbox;
	}

	public void setMbox(String mbox) {
		this.mbox = mbox;
	}

	private String mbox;

	/**
	 * The constructor sets this to 1.
	 */
	int currentPage = 0;
	private int mailsPerPage = 20;
	private int totalMails;
}
