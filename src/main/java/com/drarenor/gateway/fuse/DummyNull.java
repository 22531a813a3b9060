package com.drarenor.gateway.fuse;

/*
 * 為了回傳空值
 * 來自 response 若為空值
 * 需要使用提供的 dummyNull 來占位
 * 但該 dummyNull 不給外部認知
 */
public class DummyNull {

}
