/*
 * Glide calls this class while it builds its singleton. applyOptions and registerComponents both
 * go to one MyAppGlideModule instance, and manifest parsing follows that module's answer.
 * Returning an empty exclusion set leaves out no module class. Each RequestManager Glide builds
 * comes from the factory returned below.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.quadario.common.ThreePkg.GlideRequestManager;
import com.quadario.common.ThreePkg.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide loads by this name at its first use (what its annotation processor writes for an
 * app module): it applies MyAppGlideModule and makes Glide.with() hand out GlideRequestManager,
 * which GlideHelper casts to.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    /**
     * Created once with this object, so the options and the registrations come from the same
     * delegate instance.
     */
    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    GeneratedAppGlideModuleImpl() {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Every build call makes a fresh GlideRequestManager for the given lifecycle and tree
        // node, so every manager Glide hands out is of that subclass.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
                return new GlideRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
