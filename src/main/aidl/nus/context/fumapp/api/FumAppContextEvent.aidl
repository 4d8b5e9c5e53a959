package nus.context.fumapp.api;

parcelable FumAppContextEvent;
