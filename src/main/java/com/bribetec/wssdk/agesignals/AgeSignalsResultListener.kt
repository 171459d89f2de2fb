package com.bribetec.wssdk.agesignals

/**
 * 年龄信号结果回调
 */
interface AgeSignalsResultListener {
    /**
     * @param resultJson JSON 格式的结果
     * {
     *   "success": true,
     *   "errorCode": 0,
     *   "errorMessage": "",
     *   "userStatus": "",
     *   "ageSignalsStatus": "SHARED",
     *   "ageLower": 18,
     *   "ageUpper": -1,
     *   "ageRangeSource": "TIER_A",
     *   "significantChangeStatus": "APPROVED",
     *   "significantChangeApprovalDate": 1234567890,
     *   "installId": ""
     * }
     */
    fun onResult(resultJson: String)
}
