/*
 * Backs a subscription screen by publishing, as LiveData, the levels in the auth's subscription
 * level group, the features the selected level grants, and the subscriptions offered for it.
 * Setting selectedLevelIndex to a new value reloads both features and subscriptions. An
 * auth-change listener, registered under this object's hashCode and removed in onCleared, re-posts
 * the levels when the subscribed level changes. Without a level group, only subscriptions are
 * loaded, covering every active subscription id.
 */
package com.altero.pugpigbolt.viewmodel

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.net.Auth
import com.altero.pugpigbolt.util.StringUtils

class SubscribeViewModel() : ViewModel() {
    companion object {
        /**
         * Sentinel Subscription id posted when the selected level is already the subscribed one;
         * its price and small print are null.
         */
        const val SUBSCRIBED_TO_LEVEL_ID = "com.altero.pugpigbolt.viewmodel.SubscribeViewModel.SUBSCRIBED_TO_LEVEL_ID"
    }

    private val auth: Auth = App.getAuth()

    private val subscriptionLevelGroup = auth.subscriptionLevelGroup
    val isEligibleForThirdPartySignIn = auth.isEligibleForThirdPartySignIn

    data class Level(val id: String, val subscribed: Boolean)
    data class Feature(val id: String, val text: String, val enabled: Boolean)
    data class Subscription(val id: String, val price: String?, val smallPrint: String?)

    /**
     * Union of every level's grantedFeatures with duplicates dropped, in order of first
     * appearance: levels granting [a, b] and [b, c] give {a, b, c}. It is empty when there is no
     * group.
     */
    private val allFeatures = (subscriptionLevelGroup?.subscriptionLevels?.fold(emptyList<String>()) { acc, level ->
        acc + level.grantedFeatures
    } ?: emptyList()).toSet().toMutableSet()

    var selectedLevelIndex: Int = - 1
        set(value) {
            // Reloads only on an actual change, so assigning the same index twice does no work.
            if (field != value) {
                field = value
                loadFeatures()
                loadSubscriptions()
            }
        }

    private val _levels: MutableLiveData<List<Level>>
    val levels: LiveData<List<Level>>

    private val _features: MutableLiveData<List<Feature>>
    val features: LiveData<List<Feature>>

    private val _subscriptions: MutableLiveData<List<Subscription>>
    val subscriptions: LiveData<List<Subscription>>

    private var currentlySubscribedLevel = auth.currentlySubscribedLevel

    private val selectedLevel: BoltConfig.SubscriptionLevel?
        get() {
            // Null when there is no level group, which lets loadSubscriptions fall back to all
            // active ids.
            return subscriptionLevelGroup?.subscriptionLevels?.get(selectedLevelIndex)
        }

    init {
        _levels = MutableLiveData<List<Level>>()
        levels = _levels

        _features = MutableLiveData<List<Feature>>()
        features = _features

        _subscriptions = MutableLiveData<List<Subscription>>()
        subscriptions = _subscriptions

        // Moving the index away from -1 triggers the setter's first load. If initialLevel is not
        // in the list, indexOf returns -1 and nothing loads yet.
        subscriptionLevelGroup?.let { subscriptionLevelGroup ->
            selectedLevelIndex = subscriptionLevelGroup.subscriptionLevels.indexOf(subscriptionLevelGroup.initialLevel)

            // A level is marked subscribed by matching its name against the current subscribed
            // level's name.
            _levels.postValue(subscriptionLevelGroup.subscriptionLevels.map { level ->
                Level(
                    level.name,
                    level.name == currentlySubscribedLevel?.name
                )
            })

            // When the auth state changes, refresh the levels if the subscribed level is now different.
            auth.addOnAuthChanged(this.hashCode()) { _ ->
                if (currentlySubscribedLevel != auth.currentlySubscribedLevel) {
                    // Stores the new level so the next callback compares against it and skips
                    // unchanged updates.
                    currentlySubscribedLevel = auth.currentlySubscribedLevel

                    _levels.postValue(subscriptionLevelGroup.subscriptionLevels.map { level ->
                        Level(
                            level.name,
                            level.name == currentlySubscribedLevel?.name
                        )
                    })
                }
            }
        }

        // With no group there is no selected level, so the subscriptions list holds every active
        // subscription id, unfiltered.
        if (subscriptionLevelGroup == null) {
            loadSubscriptions()
        }
    }

    override fun onCleared() {
        super.onCleared()

        subscriptionLevelGroup?.let {
            // The listener was only added when a group exists, and it is removed under the same
            // hashCode key.
            auth.removeOnAuthChanged(this.hashCode())
        }
    }

    private fun loadFeatures() {
        // Every known feature is listed, and enabled only when the selected level grants it. The
        // text comes from a key built from the feature id.
        selectedLevel?.let { selectedLevel ->
            _features.postValue(allFeatures.map { feature ->
                Feature(
                    feature,
                    StringUtils.getNamedLocalisableString("subscribe_subscription_feature_${feature}_description"),
                    selectedLevel.grantedFeatures.contains(feature)
                )
            })
        }
    }

    private fun loadSubscriptions() {
        _subscriptions.postValue(selectedLevel?.let { selectedLevel ->
            if (selectedLevel.name == currentlySubscribedLevel?.name) {
                // The user already holds this level, so one sentinel entry replaces the purchase
                // offers.
                listOf(
                    Subscription(SUBSCRIBED_TO_LEVEL_ID, null, null)
                )
            } else {
                // Keeps the active ids that belong to this level's subs, in activeSubscriptionIds
                // order.
                auth.activeSubscriptionIds.filter { id ->
                    selectedLevel.subs.contains(id)
                }.map { id ->
                    subscriptionForId(id)
                }
            }
        } ?: auth.activeSubscriptionIds.map { id ->
            subscriptionForId(id)
        })
    }

    /**
     * For id "monthly", the price and small print come from keys "subscribe_to_monthly" and
     * "thereafter_for_monthly", filled in with the auth's pricing substitutions.
     */
    private fun subscriptionForId(id: String): Subscription {
        return Subscription(
            id,
            StringUtils.getNamedLocalisableStringWithSubstitutions(
                "subscribe_to_${id}",
                auth.productPricingSubstitutions()
            ),
            StringUtils.getNamedLocalisableStringWithSubstitutions(
                "thereafter_for_${id}",
                auth.productPricingSubstitutions()
            )
        )
    }

    fun subscribe(activity: Activity, id: String) {
        auth.storeSubscribe(activity, id)
    }

    fun updateSubscriptions() {
        // Subscriptions are rebuilt only after auth signals that its update finished.
        auth.updateSubscriptions {
            loadSubscriptions()
        }
    }
}
