// Stands in for the weibo4j library (Sina Weibo client): page number (from 1) and page size.
package weibo4j;

public class Paging {
	private int mPage, mCount;

	public Paging(int page, int count) {
		mPage = page;
		mCount = count;
	}

	public int getPage() {
		return mPage;
	}

	public void setPage(int page) {
		mPage = page;
	}

	public int getCount() {
		return mCount;
	}
}
