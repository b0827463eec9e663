/*
 * Declares what an ad controller exposes: event listeners on its dispatcher, parameters and the ad
 * request built from a builder, and playback control through start, play, pause, skip and reset.
 * It also covers raw VAST bytes that can be read or injected, the parsed ads, the current ad and
 * the history, and modules that are bound and later fetched by id. The two generic getters return
 * a module by its id, the second typed by the given class.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.os.Bundle;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.adman.module.IAdmanModule;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTInline;

import java.util.List;

public interface IAdman {
    EventDispatcher getDispatcher();

    void addListener(AdmanEvent.Listener listener);

    void removeListener(AdmanEvent.Listener listener);

    Context getContext();

    void setParameters(Bundle bundle);

    Bundle getMetadata();

    String getVersion();

    AdmanRequest getRequest();

    AdmanRequest updateRequest(AdmanRequest.Builder admanRequestBuilder, boolean force);

    void start();

    void play();

    void open();

    void startPositiveIntent(Context context);

    void preload();

    void pause();

    void skip();

    void reset();

    boolean isPlaying();

    byte[] getVASTBytes();

    void setVASTBytes(byte[] bytes, boolean skipRequest);

    VASTSelector getSelector();

    List<VASTInline> getAds();

    VASTInline getCurrentAd();

    boolean hasValidVAST();

    void sendCanShow();

    void doneBroadcast();

    VASTDispatcher getVASTDispatcher();

    IAudioPlayer getPlayer();

    UserId getUser();

    void initBroadcast();

    boolean isVoiceRecording();

    void bindModule(IAdmanModule module);

    void unbindModule(IAdmanModule module);

    List<VAST> getVASTHistory();

    <T extends IAdmanModule> T getModule(String moduleId);

    <T extends IAdmanModule> T getModuleAs(String moduleId, Class<T> tClass);
}
