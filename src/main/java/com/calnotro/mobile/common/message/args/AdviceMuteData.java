/*
 * Payload pairing one advice item with a flag saying whether it is muted.
 */
package com.calnotro.mobile.common.message.args;

import com.calnotro.mobile.ui.data.AdviceListItemData;

public class AdviceMuteData {

	public AdviceListItemData itemData;
	public boolean isMute;
	
	public AdviceMuteData(AdviceListItemData _itemData, boolean _isMute) {
		this.itemData = _itemData;
		this.isMute = _isMute;
	}
	
}
