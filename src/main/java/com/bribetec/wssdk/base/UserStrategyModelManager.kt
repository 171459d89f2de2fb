/*
 * Chooses a strategy name for each strategy type by matching lowercased attribution values against
 * keyword lists in a JSON config, then stores the first name settled for each type and reports it.
 * Attribution comes in through setUserAttribution and setGpInstallReferrerUrl and is held in this
 * object's fields; the four media fields are also written to Settings, and
 * generateUserModelStrategy reloads them from there when the in-memory media source is blank.
 * getSuggestedUserStrategyName computes a name without storing it, while determineUserStrategyName
 * stores a caller-supplied name under a type-specific key. Timestamps are seconds since the stored
 * launch time, with -1.0 meaning not yet set.
 */
package com.bribetec.wssdk.base

import android.util.Log
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws
import org.json.JSONArray
import org.json.JSONObject

object UserStrategyModelManager {
    private const val DEBUG = false
    private val USER_MODEL_STRATEGY_DEFAULT = ""

    private var appMediaSource = ""
    private var appCampaignName = ""
    private var appAdGroupName = ""
    private var appAdName = ""

    private var gpInstallReferrerUrl = ""

    private var currentStrategyName = ""

    /**
     * Stays -1.0 until setGpInstallReferrerUrl runs and is reported as-is in both tracking events.
     */
    private var gpInstallReferrerTS: Double = -1.0
    /**
     * -1.0 means never set, 0.0 means restored from Settings, and a positive value means
     * attribution arrived in this session.
     */
    private var appMediaTS: Double = -1.0

    /**
     * 第一次优先生成UserModelStrategy
     */
    internal fun getSuggestedUserStrategyName(strategyType: String): String {
        // Nothing is persisted here, and the result is the empty default when there is no config
        // or no keyword matches.
        currentStrategyName = generateUserModelStrategy(strategyType)
        return currentStrategyName
    }

    /**
     * 确定一下UserStrategyName的值
     */
    internal fun determineUserStrategyName(
        strategyType: String,
        strategyName: String
    ) {
        val curAppStrategy = Settings.getString(getSPKey(strategyType))

        Log.d(ws.TAG, "UserStrategyModelManager.determineUserStrategyName strategyType=[${strategyType}] strategyName=[${strategyName}] current=[${curAppStrategy}]")
        // A name is written only once per type: an existing non-blank stored value wins, and a
        // blank incoming name is ignored, so later calls with different names keep the first.
        if (curAppStrategy.isBlank() && strategyName.isNotBlank()) {
            Log.d(ws.TAG, "UserStrategyModelManager.determineUserStrategyName ts=[${getTS()}] type=[${strategyType}] name=[${strategyName}]  curAppStrategy=[${curAppStrategy}] currentStrategy=[${currentStrategyName}] appMediaTS=[${appMediaTS}] gpInstallReferrerTS=[${gpInstallReferrerTS}]")
            Settings.edit()
                .putString(
                    getSPKey(strategyType),
                    strategyName
                )
                .apply()

            // 提交打点
            val strategyEvent = JSONObject()
                .apply {
                    put("strategy_type", strategyType)
                    put("strategy_name", strategyName)
                    put("ts_app_media", appMediaTS)
                    put("ts_gp_install_referrer", gpInstallReferrerTS)
                }
            ThinkingDataManager.trackInternalEvent("ws_app_determine_user_model_strategy", strategyEvent)

            val userPropertyJSONObject: JSONObject = JSONObject()
                .apply {
                    // The property key carries the type, so type "ads" yields
                    // "user_model_strategy_ads" and each type gets its own user property.
                    put("user_model_strategy_$strategyType", strategyName)
                }

            ThinkingDataManager.setAppUserProperty(userPropertyJSONObject)
        }
    }

    private fun getTS () : Double {
        // For example, if now is 1,000,500 ms and the launch time is 1,000,000 ms, the result is
        // 0.5; a missing launch time defaults to 0, giving seconds since the epoch.
        return (System.currentTimeMillis() - Settings.getLong(Settings.ID.LAUNCH_TIME.toString(), 0)).toDouble() / 1000
    }

    private fun getSPKey(strategyType: String) : String {
        // One stored name per strategy type, keyed as the ID name plus "_" plus the type.
        return "${Settings.ID.USER_MODEL_STRATEGY_NAME}_${strategyType}"
    }

    internal fun setUserAttribution (
        mediaSource: String,
        campaignName: String,
        adGroupName: String,
        adName: String
    ) {
        appMediaSource = mediaSource
        appCampaignName = campaignName
        appAdGroupName = adGroupName
        appAdName = adName
        appMediaTS = getTS()

        // These values are persisted so that a later run, which receives no attribution, can
        // reload them in generateUserModelStrategy.
        Settings.edit()
            .putString(
                Settings.ID.USER_MEDIA_SOURCE.toString(),
                appMediaSource
            ).apply()

        Settings.edit()
            .putString(
                Settings.ID.USER_MEDIA_CAMPAIGN_NAME.toString(),
                appCampaignName
            ).apply()

        Settings.edit()
            .putString(
                Settings.ID.USER_MEDIA_ADGROUP_NAME.toString(),
                appAdGroupName
            ).apply()

        Settings.edit()
            .putString(
                Settings.ID.USER_MEDIA_AD_NAME.toString(),
                appAdName
            ).apply()
    }

    internal fun setGpInstallReferrerUrl (
        url: String
    ) {
        Log.d(ws.TAG, "UserStrategyModelManager.setGpInstallReferrerUrl url=[$url]")
        gpInstallReferrerUrl = url
        // The URL is kept only in memory, so the gp_install_referrer_media_source attribute stays
        // empty in a run until this is called.
        gpInstallReferrerTS = getTS()
    }

    /**
     * 产生UserModelStrategy
     */
    private fun generateUserModelStrategy(strategyType: String): String {
        var strategyName = USER_MODEL_STRATEGY_DEFAULT

        // 获取配置
        var strategyConfigJSONStr = ConfigManager.getString("user_model_strategy_config")
        // The primary key is tried first, then the default key; if both are null or empty, the
        // empty default is returned with no tracking event.
        if ((strategyConfigJSONStr == null) || strategyConfigJSONStr.isEmpty()) {
            Log.d(ws.TAG, "UserStrategyModelManager.generate adsConfigJSONStr=null")
            strategyConfigJSONStr = ConfigManager.getString("user_model_strategy_config_default")

            if ((strategyConfigJSONStr == null) || strategyConfigJSONStr.isEmpty()) {
                Log.d(ws.TAG, "UserStrategyModelManager.generate default adsConfigJSONStr=null")
                return strategyName
            }
        }

        // A blank media source alone triggers a reload of all four fields, which replaces any
        // in-memory campaign, ad group and ad names.
        if (appMediaSource.isBlank()) {// 没有属性，尝试从SP中获取
            appMediaSource = Settings.getString(Settings.ID.USER_MEDIA_SOURCE.toString())
            appCampaignName = Settings.getString(Settings.ID.USER_MEDIA_CAMPAIGN_NAME.toString())
            appAdGroupName = Settings.getString(Settings.ID.USER_MEDIA_ADGROUP_NAME.toString())
            appAdName = Settings.getString(Settings.ID.USER_MEDIA_AD_NAME.toString())
            appMediaTS = 0.0
        }

        // 生成strategyName
        try {
            // The config must be a JSON array of objects; only the first entry whose strategy_type
            // equals the requested type is used.
            val strategyConfigs = JSONArray(strategyConfigJSONStr)

            for (i in 0 until strategyConfigs.length()) {
                val configJSON = strategyConfigs.getJSONObject(i)
                val strategyTypeInConfig = configJSON.optString("strategy_type", "")

                if (strategyTypeInConfig == strategyType) {
                    val tag = configJSON.optString("tag", "")
                    val versionStr = configJSON.optString("version", "0")
                    // A missing version becomes "0"; a non-integer such as "1.2" throws here, the
                    // catch below logs it, and the empty default is returned.
                    val version = Integer.parseInt(versionStr)

                    strategyName = generateUserModelStrategyFromConfig(configJSON)

                    val strategyEvent = JSONObject()
                        .apply {
                            put("config_version", version)
                            put("config_tag", tag)
                            put("strategy_type", strategyType)
                            put("strategy_name", strategyName)
                            put("ts_app_media", appMediaTS)
                            put("ts_gp_install_referrer", gpInstallReferrerTS)
                        }
                    // Sent whenever a matching type entry exists, even when the resulting name is
                    // empty.
                    ThinkingDataManager.trackInternalEvent("ws_app_generate_user_model_strategy", strategyEvent)

                    Log.i(ws.TAG, "UserStrategyModelManager.generate strategyType=[${strategyTypeInConfig}] strategyName=[${strategyName}] version=[${version}] tag=[${tag}]")

                    return strategyName
                }
            }
        } catch (e: Exception) {
            // Parse failures and non-object entries also end here, and the method falls through to
            // return the name held so far.
            Log.e(ws.TAG, "UserStrategyModelManager.generate error: ${e.message}")
        }

        return strategyName
    }

    /**
     * Searches config items in order, then their sub-items, then their keywords, and returns on
     * the first substring hit. For example, app_media_source "facebook ads" with the keyword
     * "facebook" returns that sub-item's strategy. Keywords are not lowercased, and an empty
     * keyword matches any non-empty value.
     */
    private fun generateUserModelStrategyFromConfig(config: JSONObject): String {
        val configList = config.optJSONArray("config_list") ?: return ""

        // 遍历每个config_item
        for (configItemIndex in 0 until configList.length()) {
            val configItem = configList.getJSONObject(configItemIndex)

            // 获取attribute
            val attribute = configItem.optString("attribute", "")
            val attributeValue = getValueByAttribute(attribute)

            // Unknown attributes and empty values skip the whole item, so an absent attribution
            // source never matches.
            if (attributeValue.isEmpty()) {
                continue
            }

            // 遍历每个sub_config_item，满足即返回
            val subConfigList = configItem.optJSONArray("sub_config_list") ?: continue
            for (subConfigItemIndex in 0 until subConfigList.length()) {
                val subConfigItem = subConfigList.getJSONObject(subConfigItemIndex)
                val subStrategyName = subConfigItem.optString("strategy", "")

                // 遍历keyword
                val keywordArray = subConfigItem.optJSONArray("keyword") ?: continue

                for (keywordIndex in 0 until keywordArray.length()) {
                    val keyword = keywordArray.getString(keywordIndex)

                    if (attributeValue.contains(keyword)) {
                        // A sub-item without a "strategy" field returns "" here, which still ends
                        // the search.
                        return subStrategyName;
                    }
                }
            }
        }

        return USER_MODEL_STRATEGY_DEFAULT
    }

    /**
     * 获取指定属性的，值全部小写，找不到返回""
     */
    private fun getValueByAttribute(attribute: String): String {
        // For the referrer attribute the whole URL is returned, so keywords can match anywhere in
        // it.
        return when (attribute) {
            "gp_install_referrer_media_source" -> gpInstallReferrerUrl.lowercase()

            "app_media_source" -> appMediaSource.lowercase()

            "app_media_campaign_name" -> appCampaignName.lowercase()

            "app_media_ad_group_name" -> appAdGroupName.lowercase()

            "app_media_ad_name" -> appAdName.lowercase()

            "country_code" -> ws.getCountryCode().lowercase()

            else -> ""
        }
    }
}
