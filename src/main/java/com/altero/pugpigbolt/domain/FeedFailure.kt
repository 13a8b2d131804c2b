/*
 * Describes why loading the feed failed and turns the cause into a message for the user.
 * responseCode and responseMessage are read only for RESPONSE_UNSUCCESSFUL.
 */
package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.util.StringUtils

    data class FeedFailure(val type: Type, val responseCode: Int? = null, val responseMessage: String? = null) : FeedResult() {
        enum class Type {
            RESPONSE_FAILED,
            RESPONSE_UNSUCCESSFUL,
            NO_FEEDS,
            NO_AUTHORISED_FEEDS
        }

        /**
         * Only the type is printed, so the code and message stay out of this text, while the data
         * class equals still compares all three fields.
         */
        override fun toString(): String {
            return "Failure($type)"
        }

        val message: String
            get () {
                return when(type) {
                    Type.RESPONSE_FAILED -> {
                        // When the device is connected, a failed request is shown as a timeout;
                        // otherwise the offline message is shown.
                        StringUtils.getLocalisableString(if (App.getDevice().isConnected) R.string.timeline_loading_error_readytimeout else R.string.not_online_message)
                    }
                    Type.RESPONSE_UNSUCCESSFUL -> {
                        // A null responseMessage becomes an empty string, while responseCode is
                        // passed on unchanged, even when it is null.
                        StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_response, responseCode, responseMessage.orEmpty())
                    }
                    Type.NO_FEEDS -> {
                        StringUtils.getLocalisableString(R.string.timeline_loading_error_notimelines)
                    }
                    Type.NO_AUTHORISED_FEEDS -> {
                        val subscriptionMessage = App.getAuth().subscriptionMessage()
                        // The auth's subscription message is used when it has text; a null or
                        // empty one falls back to the generic no-authorised-feeds string.
                        if (subscriptionMessage.isNullOrEmpty())
                            StringUtils.getLocalisableString(R.string.timeline_loading_error_noauthorisedtimelines)
                        else
                            subscriptionMessage
                    }
                }
            }
    }
