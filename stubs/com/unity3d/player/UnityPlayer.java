// Stand-in for the Unity engine, which hosts this plug-in and is not rebuilt here: it prints
// each message a game object would get, as "receiver.method(message)".
package com.unity3d.player;

public class UnityPlayer
{
	public static void UnitySendMessage(String receiver, String method, String message)
	{
		System.out.println(receiver + "." + method + "(" + message + ")");
	}
}
