package com.f.a.font;

import com.f.core.Engine;
import com.f.core.JsonListener;

import org.json.JSONObject;

/**
 * small parent class holding basic on off and update methods
 */
public class Resource{

    //true when all sources have been loaded
    private boolean ready=false;
    //set once load has run
    protected boolean loaded=false;
    //notified after loading
    private JsonListener listener=null;
    //mode passed along when the sources are queued
    protected int mode=1;

    public boolean isLoaded(){
        return loaded;
    }
    protected String[] sources;
    public void setSources(String[] src){
        if(src==null)return;
        this.sources=src;
        // Reset so that update loads again once the new sources report ready.
        loaded=false;
        ready=false;
        //queue the sources and get notified when ready
        Engine.queuePreload(this.sources,new JsonListener() {
            @Override
            public void onJsonReady(JSONObject data) {
                // Only a process value of 1.0, or a missing key, marks the sources ready. Partial
                // progress values are ignored.
                if(data.optDouble("process",1.0)==1.0)
                    ready = true;
            }
        },mode);
    }

    //loads the resource once its sources are ready and notifies the listener
    public void update(){
       // Meant to be called repeatedly; load runs once after the sources are ready.
       if(!ready || loaded) return;
        // sources are ready and it has not yet been loaded
        load();
        //only send callback if load has been called
        loaded=true; if(listener!=null) listener.onJsonReady(null);
    }


    //override to load the resource from its sources
    public void load(){

    }

    //override for any type of cleaning
    public void unload(){

    }

    //subscribe
    public void setListener(JsonListener listener) {
        this.listener = listener;
    }
}
