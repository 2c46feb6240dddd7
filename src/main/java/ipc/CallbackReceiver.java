/*
 * Lets a result callback cross process boundaries inside a Parcel: writeToParcel places a binder
 * in the parcel, and the receiving side's Creator rebuilds an instance around a proxy to that
 * binder. When a result comes in through the binder's send, ReceiverStub hands it to
 * onReceiveResult, posting it through the Handler when one is present.
 */
package ipc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

@SuppressLint("BanParcelableUsage")
public class CallbackReceiver implements Parcelable {

 final Handler handler;
 final boolean connected;
 IResultReceiver service;

 /**
  * Rebuilds an instance from a parcel; the binder read back is wrapped by asInterface, and no
  * Handler is kept, so results reach onReceiveResult directly.
  */
 CallbackReceiver(Parcel parcel) {
   connected = false;
   handler = null;
   this.service = IResultReceiver.Stub.asInterface(parcel.readStrongBinder());
 }

 protected void onReceiveResult(int resultCode, Bundle resultData) {
 }

 @Override
 public void writeToParcel(Parcel out, int flags) {
   // The lock keeps concurrent writes from creating two stubs, so every parcel carries the same
   // binder.
   synchronized (this) {
     if (service == null) {
       service = new ReceiverStub();
     }
     out.writeStrongBinder(service.asBinder());
   }
 }

 @Override
 public int describeContents() {
   return 0;
 }

 /**
  * Creator required by Parcelable; it delegates to the parcel constructor.
  */
 public static final Creator<CallbackReceiver> CREATOR = new Creator<CallbackReceiver>() {
   public CallbackReceiver createFromParcel(Parcel in) {
     return new CallbackReceiver(in);
   }

   public CallbackReceiver[] newArray(int size) {
     return new CallbackReceiver[size];
   }
 };

 class ReceiverStub extends IResultReceiver.Stub {

   @Override
   public void send(int resultCode, Bundle resultData) {
     // With no Handler the result is delivered on the thread that runs the binder call.
     if (handler != null) {
       handler.post(new ReceiveTask(resultCode, resultData));
     } else {
       CallbackReceiver.this.onReceiveResult(resultCode, resultData);
     }
   }
 }

 class ReceiveTask implements Runnable {
   final int resultCode;
   final Bundle resultData;

   ReceiveTask(int resultCode, Bundle resultData) {
     this.resultCode = resultCode;
     this.resultData = resultData;
   }

   public void run() {
     CallbackReceiver.this.onReceiveResult(resultCode, resultData);
   }
 }
}
