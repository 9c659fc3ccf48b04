package com.calnotro.mobile.ui.dialog;

/**
 * DiscoverDialog reads values 1 to 4 from CommonInviteDialog.
 */
public interface OnDialogListener {
	/**
	 * 상황에 따라 사용되는 버튼의 종류가 다릅니다.
	 * @param which 클릭한 버튼의 종류를 넘겨줍니다.
	 */
	public void onClick(int which);
}
