package nus.context.fumapp.api;

parcelable ErrorCode;
