package com.cyritro.pot.smart.game.findpearl;

public class SequenceAction extends ProgressTween {

	private float firstRatio; // Duration A/(A+B)
	private int activeIndex;
	private ProgressTween[] children = new ProgressTween[2];

	/*
	 *  sequential actions.
	 * second가 앞서는 진행되는 순서쌍만 허용하고, 나머지 연산은 재귀형태로 변환하여 수행
	 * (first.duration waitTween) (second.duration waitTween) 과 같이 재귀형태로 duration이 계산되어야 전체 Tween으로써 duration 균형이 맞으며
	 * 정상적인 sequential 연산이 수행된다.
	 */
	protected SequenceAction( ProgressTween first, ProgressTween second ){
		// The total duration is the sum of the two. firstRatio, set in setTarget, splits the [0,1]
		// progress range between the children.
		super( first.getDuration() + second.getDuration() );

		children[0] = first;
		children[1] = second;
	}

	public static SequenceAction of( ProgressTween first, ProgressTween... follows ){
		ProgressTween result;

		if(follows.length==0){
			// A single action is wrapped with a zero-length tween, so the result is always a
			// SequenceAction.
			return new SequenceAction(first, ProgressTween.create(0f));
		}else{
			result = first;

			for(ProgressTween b : follows){
				// Folds left: of(a, b, c) becomes Seq(Seq(a, b), c).
				result = new SequenceAction((ProgressTween)result, b);	
			}
		}

		return (SequenceAction) result;
	}

	@Override
	public void setTarget(Actor actor){
		super.setTarget(actor);
		
		// Example: durations 1s and 3s give firstRatio 0.25. Progress 0.5 maps to the second child
		// at (0.5-0.25)/0.75 ≈ 0.33.
		firstRatio = children[0].getDuration() / (float) duration;
		// -1 marks that no child has started yet, so the next onProgress runs the start logic.
		activeIndex = -1; 
	} 

	@Override
	public void onProgress(float time){

		int active; // 수행중인 액션 순서
		float actionTime; // 수행시간 [0,1]

		if(time >= firstRatio){
			if(firstRatio != 1f){ //second Action 유효하고
				active = 1;
				actionTime = (time - firstRatio ) / (float)(1f - firstRatio);
			}else{ //firstAction 비율이 1이상이면 모두다 수행중이므로
				actionTime = 1f;
				active = 1;
			}
		}else{
			if( firstRatio != 0f ){ //firstAction 유효하고
				active = 0;
				actionTime = time / (float)firstRatio;
			}else{ //firstAction 비율이 0이하 이면 수행되지 않았으므로
				actionTime = 1f;
				active = 0;
			}
		}

		//second action 이 active 된 경우에 한해, first action은 reset 하고 종료한다
		if( activeIndex == -1 && active == 1 ){
			children[0].setTarget(target);
			children[0].onProgress(1f); //즉시 alpha 1로 setting 하고
			children[0].finish();          //종료한다 
		}

		if( activeIndex != active ){
			if( activeIndex != -1 ){
				// On a handover, the outgoing child is driven to 1 before finishing, so it never
				// stops partway.
				children[activeIndex].onProgress(1f);            //새로 active된 action 으로 바뀔때 alpha 1로 종료해주고,
				children[activeIndex].finish(); //finish 반영
			}

			children[active].setTarget(target);
		}

		children[active].onProgress( actionTime );

		activeIndex = active;
	}

	@Override
	public void finish(){
		children[0].finish();
		children[1].finish();

		super.finish();
	}
}
