// Plain stand-in for the Xiaoneng chat SDK's cn.xiaoneng.coreapi.ChatParamsBody: the (empty) extra
// parameters of a chat.
package cn.xiaoneng.coreapi

class ChatParamsBody
